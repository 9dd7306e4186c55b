/*
 * Keeps one status-bar notification in step with the active journey, built from the journey
 * instructions handed to this presenter. Journey-service callbacks replace the held journey when
 * its uuid matches. A change of active journey resets the state, posts the default notification
 * and starts or stops heartbeats. On each heartbeat the current element and following step are
 * worked out, the stored instruction is reused or replaced by a fresh UPDATE one, its fields are
 * refreshed and it is triggered again. The overridden hooks build title, collapsed text and
 * expanded text, and showNotification posts them under one fixed id unless they match the last
 * post.
 */
package de.quavatra.realtime.app.delegate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.alarm.InstructionSoundPlayer;
import de.quavatra.realtime.app.broadcastreceiver.JourneyCancelledReceiver;
import de.quavatra.realtime.app.drawable.RealTimeAvatarIconFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyStep;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.JourneyLinkElement;
import de.quavatra.realtime.app.ura.response.data.LineChange;
import de.quavatra.realtime.app.ura.response.data.Prediction;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.util.HeartBeatGenerator;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.Modalities;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Shows the progress of the active journey as a notification and refreshes
 * the instruction on every heartbeat.
 */

public class NotificationInstructionPresenter extends JourneyInstructionPresenter implements HeartBeatGenerator.HeartBeatListener {

    private final static String TAG = NotificationInstructionPresenter.class.getSimpleName();

    /**
     * Active journey. It is null until onChangeActiveJourney receives a non-null one. The
     * heartbeat listener is added only when this goes from null to a journey, and removed when it
     * is set back to null.
     */
    private JourneyWrapper journeyWrapper;
    /**
     * This field, the next two and lastNotificationPredictedTime hold what was last posted, so
     * showNotification can skip a post that would look the same. onChangeActiveJourney clears the
     * title and content, so the first post for a new journey is never skipped.
     */
    private String lastNotificationTitle;
    private String lastNotificationContent;
    private String lastNotificationBigContent;
    /**
     * Real-time flag of the last posted notification, used by showNotification alongside the texts.
     */
    private boolean lastNotificationPredictedTime;
    /**
     * Instruction that heartbeats reuse until it expires or turns out to be an UPDATE instruction.
     * It is null right after a change of active journey, so the next heartbeat builds a new UPDATE
     * instruction.
     */
    private JourneyInstruction currentJourneyInstruction;
    private final InstructionSoundPlayer instructionSoundPlayer = new InstructionSoundPlayer();
    private final NotificationManager notificationManager;
    private final FullScreenInstructionSettingsListener fullScreenInstructionSettingsListener;
    /**
     * Default preferences. showNotification reads them to decide whether a new instruction plays a
     * sound.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Sets the inherited context, looks up the notification manager and registers a journey
     * listener for every uuid. No heartbeat listener is added here; that waits until
     * onChangeActiveJourney receives the first journey.
     */
    public NotificationInstructionPresenter(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The adapter only forwards the two callbacks to the private methods of the same names.
        // Filtering by uuid happens in onJourneyUpdate, not in the registration.
        OnJourneyUpdateAdapter journeyUpdateListener = new OnJourneyUpdateAdapter() {

            @Override
            public void onJourneyUpdate(JourneyWrapper updatedJourney) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyUpdate()");
                }
                NotificationInstructionPresenter.this.onJourneyUpdate(updatedJourney);
            }

            @Override
            public void onChangeActiveJourney(JourneyWrapper newJourney) {
                if (Log.V) {
                    Log.v(TAG, "onChangeActiveJourney()");
                }
                NotificationInstructionPresenter.this.onChangeActiveJourney(newJourney);
            }

        };
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListenerForAllUuids(journeyUpdateListener);
        fullScreenInstructionSettingsListener = new FullScreenInstructionSettingsListener(context);
    }

    @Override
    public void onTriggerInstruction(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "onTriggerInstruction()");
        }
        long timeOfInvocationInUnixEpochMillis = System.currentTimeMillis();
        int indexOfCurrentElement = journeyWrapper.indexOfCurrentElement(timeOfInvocationInUnixEpochMillis);
        if (indexOfCurrentElement >= 0) {
            int indexOfFollowingStep = journeyWrapper.indexOfFollowingStep(journeyWrapper.getTripElements().get(indexOfCurrentElement), timeOfInvocationInUnixEpochMillis);
            updateInstruction(newJourneyInstruction, indexOfCurrentElement, indexOfFollowingStep);
        }
        super.onTriggerInstruction(newJourneyInstruction);
        // Stored only after the base class has dispatched.
        this.currentJourneyInstruction = newJourneyInstruction;
        // Clearing the flag means that when a heartbeat triggers this same instance again,
        // showNotification neither raises the priority nor plays the sound a second time.
        this.currentJourneyInstruction.setNewInstruction(false);
    }

    @Override
    protected void onJourneyStartImminent(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "onJourneyStartImminent()");
        }
        String title = context.getResources().getString(R.string.start_journey);
        String nextElementDescription = newJourneyInstruction.getNextElementStartDescription();
        String contentTitle = createNotificationTitle(newJourneyInstruction, newJourneyInstruction.getNextElementStartTimeInUnixEpochMillis(), title);

        // The indicator slot is left empty here. The same format with the indicator filled in
        // becomes bigText below.
        String lineStepDescription = context.getResources().getString(R.string.notification_line_journey, nextElementDescription, "", newJourneyInstruction.getJourneyEndDescription());
        String indicatorFormat;
        String text;
        // Individual legs have no stop indicator, so the braced slot shows the localized name of
        // the mode instead, and the second line names where that leg ends.
        if (Modalities.isIndividual(newJourneyInstruction.getNextElementModalType())) {
            indicatorFormat = Configuration.getLocalizedNameForModalType(newJourneyInstruction.getNextElementModalType());
            indicatorFormat = context.getResources().getString(R.string.parameter_braced_format, indicatorFormat);
            String nextElementEndDescription = newJourneyInstruction.getNextElementEndDescription();
            text = lineStepDescription +
                    "\n" +
                    context.getResources().getString(R.string.footpath_status_message, nextElementEndDescription);
        } else {
            // Braced only when an indicator exists. A missing indicator gives an empty string
            // instead of empty braces.
            indicatorFormat = getStringWithResourceOrEmpty(R.string.parameter_braced_format, newJourneyInstruction.getNextElementIndicator());
            text = lineStepDescription +
                    "\n" +
                    newJourneyInstruction.getNextElementLineName() + " " + newJourneyInstruction.getNextElementLineDestination() + " " + indicatorFormat;
        }

        String bigText = context.getResources().getString(R.string.notification_line_journey, nextElementDescription, indicatorFormat, newJourneyInstruction.getJourneyEndDescription());
        // The one-line string with the indicator goes into the collapsed text, and the two-line
        // string goes into the expanded style.
        showNotification(newJourneyInstruction, contentTitle, bigText, text, true);
    }

    /**
     * Chooses one of three title styles. The next-stop style is used when the next step is the
     * current element's end and no trip or line change is pending. Otherwise arrivalTime is turned
     * into a time-until string. Zero means the time is unknown, which gives an empty string and
     * the imminent style. A period that the converter renders as the "due" string also gives the
     * imminent style. Any other result gives "time until" with contentText left as it is, while
     * the other two styles capitalize it.
     */
    private String createNotificationTitle(JourneyInstruction newJourneyInstruction, long arrivalTime, String contentText) {
        if (Log.V) {
            Log.v(TAG, "createNotificationTitle()");
        }
        String result = "";
        //next stop
        if (StringUtils.isNonVoid(newJourneyInstruction.getNextStepDescription()) &&
                newJourneyInstruction.getNextStepDescription().equals(newJourneyInstruction.getCurrentElementEndDescription()) &&
                !newJourneyInstruction.isTripOrLineChange()) {
            result = context.getResources().getString(
                    R.string.notification_title_style_next_stop, WordUtils.capitalize(contentText));
        } else {
            //time until
            String timeUntil = "";
            if (arrivalTime != 0) {
                // The period is measured from the wall clock at this moment, not from the
                // heartbeat time. With arrivalTime 300000 ms ahead, the converter receives 300000.
                long time = arrivalTime - System.currentTimeMillis();
                timeUntil = TimeConversionUtils.convertTimePeriodInMillisToStringLong(context, time);
            }

            if (timeUntil.equals(context.getString(R.string.due)) ||
                    timeUntil.isEmpty()) {
                result = context.getResources().getString(
                        R.string.not_title_style_imminent, WordUtils.capitalize(contentText));
            } else {
                result = context.getResources().getString(
                        R.string.notification_title_style_time_until, timeUntil, contentText);
            }
        }
        return result;
    }

    @Override
    protected void onTransferImminent(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "onTransferImminent()");
        }
        String title = context.getResources().getString(R.string.transfer);
        String text = newJourneyInstruction.getCurrentElementEndDescription();
        // Normalised to "" so journey_compact_description always gets a non-null second argument.
        String indicator = "";
        if (StringUtils.isNonVoid(newJourneyInstruction.getNextElementIndicator())) {
            indicator = newJourneyInstruction.getNextElementIndicator();
        }
        String indicatorFormat = getStringWithResourceOrEmpty(R.string.parameter_braced_format, indicator);
        String boarding = newJourneyInstruction.getNextElementLineName();
        String descrBoarding = context.getResources().getString(R.string.notification_line_boarding,
                text, boarding, indicatorFormat);
        // The countdown runs to the end of the current element, where the transfer happens, not to
        // the next element's start.
        String contentTitle = createNotificationTitle(newJourneyInstruction, newJourneyInstruction.getCurrentElementEndTimeInUnixEpochMillis(), title);

        String bigText = context.getResources().getString(R.string.notification_line_exit, text, "")
                + "\n" + context.getString(R.string.notification_line_boarding_big,
                boarding, newJourneyInstruction.getNextElementLineDestination());
        if (StringUtils.isNonVoid(newJourneyInstruction.getCurrentElementIndicator())) {
            bigText += "\n" + context.getString(R.string.journey_compact_description,
                    newJourneyInstruction.getCurrentElementIndicator(), indicator);
        } else {
            bigText += " " + indicatorFormat;
        }

        String discardStop = getPenultimateStepDescription(newJourneyInstruction);
        if (StringUtils.isNonVoid(discardStop)) {
            bigText += "\n" + discardStop;
        }


        showNotification(newJourneyInstruction, contentTitle, descrBoarding, bigText, true);
    }

    @Override
    protected void onExitImminent(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "onExitImminent()");
        }
        String title = context.getResources().getString(R.string.disembarkation);
        String text = newJourneyInstruction.getCurrentElementEndDescription();
        String contentTitle = createNotificationTitle(newJourneyInstruction, newJourneyInstruction.getCurrentElementEndTimeInUnixEpochMillis(), title);
        String bigText = context.getResources().getString(R.string.notification_line_exit, text, "");
        // Copied before the penultimate stop is appended, so the collapsed text stays a single
        // exit line and only the expanded text grows.
        String notificationText = bigText;

        String discardStop = getPenultimateStepDescription(newJourneyInstruction);
        if (StringUtils.isNonVoid(discardStop)) {
            bigText += "\n" + discardStop;
        }

        showNotification(newJourneyInstruction, contentTitle, notificationText, bigText, true);
    }

    @Override
    protected void onBoardingImminent(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "onBoardingImminent()");
        }

        String title = context.getResources().getString(R.string.boarding);
        String nextElementDescription = newJourneyInstruction.getNextElementStartDescription();
        String contentTitle = createNotificationTitle(newJourneyInstruction, newJourneyInstruction.getNextElementStartTimeInUnixEpochMillis(), title);
        String indicatorFormat = getStringWithResourceOrEmpty(R.string.parameter_braced_format, newJourneyInstruction.getNextElementIndicator());
        String text = context.getResources().getString(R.string.notification_line_boarding,
                nextElementDescription, newJourneyInstruction.getNextElementLineName(), indicatorFormat);

        String bigExitPart = context.getResources().getString(R.string.notification_line_exit, nextElementDescription, "");
        String bigText = bigExitPart + "\n"
                + context.getString(R.string.notification_line_boarding_big,
                newJourneyInstruction.getNextElementLineName() + " " + newJourneyInstruction.getNextElementLineDestination(),
                indicatorFormat);

        showNotification(newJourneyInstruction, contentTitle, text, bigText, true);
    }

    @Override
    protected void onJourneyTerminated(JourneyInstruction newJourneyInstruction) {
        if (Log.D) {
            Log.d(TAG, "onJourneyTerminated()");
        }

        String text = context.getResources().getString(R.string.destination_reached);
        // Set before posting, so the final notification gets neither high priority nor a sound.
        newJourneyInstruction.setNewInstruction(false);
        showNotification(newJourneyInstruction, text, "", "", false);
    }

    @Override
    protected void onJourneyElementActive(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "onJourneyElementActive()");
        }

        String title;
        String text;
        String bigText;
        if (Modalities.isIndividual(newJourneyInstruction.getCurrentElementModalType())) {
            String modalTypeString = Configuration.getLocalizedNameForModalType(newJourneyInstruction.getCurrentElementModalType());
            String nextStepDescription = newJourneyInstruction.getCurrentElementEndDescription();
            title = context.getResources().getString(R.string.individual_mode_status_message,
                    modalTypeString, nextStepDescription);
            // The chained assignment gives text and bigText the same value.
            bigText = text = newJourneyInstruction.getNextStepDescription();
        } else {
            String action = context.getResources().getString(R.string.disembarkation);
            title = newJourneyInstruction.getCurrentElementLineName() + " " + newJourneyInstruction.getCurrentElementLineDestination();
            text = createNotificationTitle(newJourneyInstruction, newJourneyInstruction.getCurrentElementEndTimeInUnixEpochMillis(), action);
            String newStepDescription = "";
            // The line-change text needs both the flag and a line name. A change without a line
            // name falls through to the penultimate-stop line.
            if (newJourneyInstruction.isTripOrLineChange() &&
                    StringUtils.isNonVoid(newJourneyInstruction.getLineChangeLineName())) {
                newStepDescription = getNextStepDescription(newJourneyInstruction) + getLineChangeDescription(newJourneyInstruction);
            } else {
                newStepDescription = getNextStepDescription(newJourneyInstruction) + getPenultimateStepDescription(newJourneyInstruction);
            }

            if (StringUtils.isNonVoid(newStepDescription)) {
                bigText = text + "\n" + newStepDescription;
            } else {
                bigText = text;
            }
        }

        showNotification(newJourneyInstruction, title, text, bigText, true);
    }

    /**
     * Returns a line starting with a line break, or "". It is empty when there is no next step
     * description. It is also empty when the next stop is the element's end and no change is
     * pending, because createNotificationTitle's next-stop style already covers that case.
     */
    private String getNextStepDescription(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "getNextStepDescription()");
        }
        String description = "";
        if (StringUtils.isNonVoid(newJourneyInstruction.getNextStepDescription()) &&
                (!newJourneyInstruction.getNextStepDescription().equals(newJourneyInstruction.getCurrentElementEndDescription())
                        || newJourneyInstruction.isTripOrLineChange())) {
            description = "\n" + context.getString(R.string.notification_next_stop, newJourneyInstruction.getNextStepDescription());
        }
        return description;
    }

    /**
     * Formats resource with param only when param is non-void. Otherwise it returns "", so callers
     * never show an empty format such as bare braces.
     */
    private String getStringWithResourceOrEmpty(int resource, String param) {
        if (Log.V) {
            Log.v(TAG, "getStringWithResourceOrEmpty()");
        }
        String format = "";
        if (StringUtils.isNonVoid(param)) {
            format = context.getResources().getString(resource, param);
        }
        return format;
    }

    /**
     * Always starts with a line break so it can be appended directly after the next-stop text.
     */
    private String getLineChangeDescription(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "getLineChangeDescription()");
        }
        String lineChangeDescription = "";
        lineChangeDescription = "\n" + context.getString(R.string.notification_line_change,
                newJourneyInstruction.getLineChangeLineName(),
                newJourneyInstruction.getLineChangeLocationDescription());
        return lineChangeDescription;
    }

    /**
     * Returns a line-break-prefixed penultimate-stop line, or "". It is suppressed when the next
     * step already is the element's end stop, and also when no penultimate description was set.
     */
    private String getPenultimateStepDescription(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "getPenultimateStepDescription()");
        }
        String penultimateStepDescription = "";
        if (!newJourneyInstruction.getCurrentElementEndDescription().equals(newJourneyInstruction.getNextStepDescription())
                && StringUtils.isNonVoid(newJourneyInstruction.getPenultimateStepDescription())) {
            penultimateStepDescription = "\n" + context.getString(R.string.notification_penultimate_stop,
                    newJourneyInstruction.getPenultimateStepDescription());
        }
        return penultimateStepDescription;
    }

    /**
     * Posts the notification unless title, text, big text and real-time flag all equal the last
     * post. Each post uses the same id, so it replaces the one before. The high priority and the
     * sound both depend on the instruction being flagged new.
     */
    private void showNotification(JourneyInstruction newInstruction, String title, String text, String bigText, boolean isOngoing) {
        if (Log.V) {
            Log.v(TAG, "showNotification()");
        }

        // The early return also skips the sound. A new instruction whose texts match the last post
        // produces neither a repost nor a sound.
        if (title.equals(lastNotificationTitle) && text.equals(lastNotificationContent) && bigText.equals(lastNotificationBigContent) &&
                newInstruction.isPredictedTime() == lastNotificationPredictedTime) {
            return;
        }

        Bitmap realTimeIcon = createLargeIconFromRealtimeStatus(newInstruction);
        int statusBarIcon;

        // Routine UPDATE instructions get the plain status icon; every other type gets the action
        // icon.
        if (newInstruction.getType() == JourneyInstruction.JourneyInstructionType.UPDATE) {
            statusBarIcon = R.drawable.ic_stat_notify_navigation;
        } else {
            statusBarIcon = R.drawable.ic_notify_navigation_action;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(statusBarIcon)
                .setLargeIcon(realTimeIcon)
                .setContentTitle(title)
                .setOngoing(isOngoing)
                .setAutoCancel(!isOngoing)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

        if (newInstruction.isNewInstruction()) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Every posted notification carries the cancel action, including the final one.
        addCancelIntent(builder);
        if (isOngoing) {
            addDetailsActivityIntentToNotificationBuilder(builder, newInstruction.getJourney());
        } else {
            addEmptyIntentToNotificationBuilder(builder);
        }

        // The cached values are written before notify so the next call compares against this post.
        lastNotificationTitle = title;
        lastNotificationContent = text;
        lastNotificationBigContent = bigText;
        lastNotificationPredictedTime = newInstruction.isPredictedTime();
        notificationManager.notify(R.id.journey_update_service_notification, builder.build());

        // Example: new instruction with no stored preference gives a sound; with the preference
        // stored as false, no sound; with it stored as true, a sound. An instruction that is not
        // new never plays one.
        boolean criteriaForSound = newInstruction.isNewInstruction();

        if (sharedPreferences.contains("pref_transfer_warning_active")) {
            criteriaForSound = criteriaForSound && sharedPreferences.getBoolean("pref_transfer_warning_active", false);
        }

        if (criteriaForSound) instructionSoundPlayer.playNotificationSound(context);
    }

    /**
     * Decodes the real-time or no-real-time drawable. On API 21 and above that bitmap is replaced
     * by an avatar for the mode of travel, drawn in its real-time or non-real-time variant, so the
     * decoded resource only appears on older releases.
     */
    private Bitmap createLargeIconFromRealtimeStatus(JourneyInstruction newJourneyInstruction) {
        if (Log.V) {
            Log.v(TAG, "createLargeIconFromRealtimeStatus()");
        }

        Bitmap bitMapIcon;
        int resId;
        if (newJourneyInstruction.isPredictedTime()) {
            resId = R.drawable.ic_notify_realtime;
        } else {
            resId = R.drawable.ic_notify_no_realtime;
        }
        bitMapIcon = BitmapFactory.decodeResource(context.getResources(), resId);
        if (Build.VERSION.SDK_INT >= 21) {
            // fall back to the current element's modal type when there is no next element
            String modeOfTravel = newJourneyInstruction.getNextElementModalType();
            if (!StringUtils.isNonVoid(modeOfTravel)) {
                modeOfTravel = newJourneyInstruction.getCurrentElementModalType();
            }

            bitMapIcon = RealTimeAvatarIconFactory.getRealtimeAvatarForModalType(context,
                    modeOfTravel, newJourneyInstruction.isPredictedTime()).getBitmap();
        }
        return bitMapIcon;
    }

    /**
     * Used for the final notification, so a click carries a PendingIntent built from an empty
     * Intent with request code 0 instead of opening the details screen.
     */
    private void addEmptyIntentToNotificationBuilder(
            NotificationCompat.Builder notificationBuilder) {
        if (Log.V) {
            Log.v(TAG, "addEmptyIntentToNotificationBuilder()");
        }
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        notificationBuilder.setContentIntent(clickIntent);
    }

    /**
     * Adds a cancel action that broadcasts to JourneyCancelledReceiver with the current journey's
     * uuid in the extras. The request code is 0 for every journey.
     */
    private void addCancelIntent(NotificationCompat.Builder notificationBuilder) {
        if (Log.V) {
            Log.v(TAG, "addCancelIntent() " + journeyWrapper.getUuid());
        }

        Intent deletingIntent = new Intent(context, JourneyCancelledReceiver.class);
        deletingIntent.putExtras(JourneyCancelledReceiver.newIntentExtras(journeyWrapper.getUuid()));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, deletingIntent, 0x48000000);
        notificationBuilder.addAction(R.drawable.ic_notification_clear,
                context.getString(R.string.cancel), alarmIntent);
    }

    /**
     * Makes a click open JourneyDetailsActivity for the given journey. The parent stack is added
     * through TaskStackBuilder, so navigating back from the details screen follows the declared
     * parent activities.
     */
    private void addDetailsActivityIntentToNotificationBuilder(
            NotificationCompat.Builder notificationBuilder, JourneyWrapper newJourneyWrapper) {

        if (Log.V) {
            Log.v(TAG, "addDetailsActivityIntentToNotificationBuilder()");
        }
        Intent resultIntent = new Intent(context, JourneyDetailsActivity.class);
        resultIntent.putExtras(JourneyDetailsActivity.newIntentExtras(newJourneyWrapper, true));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(JourneyDetailsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent clickIntent = stackBuilder.getPendingIntent(0, 0x08000022);
        notificationBuilder.setContentIntent(clickIntent);
    }

    /**
     * Takes the newer copy only when it belongs to the journey already held. Updates for other
     * uuids, null updates, and updates arriving before any active journey are all ignored.
     */
    private void onJourneyUpdate(JourneyWrapper updatedJourney) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdate()");
        }

        boolean isProperUpdate = journeyWrapper != null && updatedJourney != null && journeyWrapper.getUuid().equals(updatedJourney.getUuid());

        if (isProperUpdate) {
            journeyWrapper = updatedJourney;
        }
    }

    /**
     * Resets state for the new active journey. The default notification replaces the journey
     * notification first, and the stored instruction and cached texts are cleared. A null journey
     * then removes the notification and stops heartbeats. Going from no journey to one starts
     * heartbeats. Switching between two journeys leaves the already registered listener in place.
     */
    private void onChangeActiveJourney(JourneyWrapper updatedJourney) {
        if (Log.D) {
            Log.d(TAG, "onChangeActiveJourney()");
        }
        showDefaultNotification();
        currentJourneyInstruction = null;
        lastNotificationContent = null;
        lastNotificationTitle = null;

        if (updatedJourney == null) {
            if (Log.D) {
                Log.d(TAG, "onChangeActiveJourney() - there ain't any more future journeys --> disabling notifications");
            }
            notificationManager.cancel(R.id.journey_update_service_notification);
            HeartBeatGenerator.getHeartBeatGenerator().removeListener(this);
        } else if (journeyWrapper == null) {
            if (Log.D) {
                Log.d(TAG, "onChangeActiveJourney() - there was no previously active journey");
            }
            HeartBeatGenerator.getHeartBeatGenerator().addListener(this);
        }
        journeyWrapper = updatedJourney;
    }

    /**
     * Posts the factory's default notification under the shared id, replacing any journey
     * notification.
     */
    private void showDefaultNotification() {
        if (Log.D) {
            Log.d(TAG, "showDefaultNotification()");
        }
        Notification defaultNotification = DefaultNotificationFactory.createDefaultNotification(context);
        notificationManager.notify(R.id.journey_update_service_notification, defaultNotification);
    }

    @Override
    public void onTriggerNextJourneyStart(
            JourneyInstruction newJourneyInstruction) {
        if (Log.D) {
            Log.d(TAG, "onTriggerNextJourneyStart()");
        }
        newJourneyInstruction.setNewInstruction(false);
        this.currentJourneyInstruction = newJourneyInstruction;
        onJourneyStartImminent(newJourneyInstruction);
    }

    @Override
    public void onHeartBeat(long systemTimeInMillis) {
        if (Log.V) {
            Log.v(TAG, "onHeartBeat()");
        }
        int indexOfCurrentElement = journeyWrapper.indexOfCurrentElement(systemTimeInMillis);
        if (systemTimeInMillis < journeyWrapper.getEndTimeInUnixEpochMillis() && indexOfCurrentElement >= 0) {
            int indexOfFollowingStep = journeyWrapper.indexOfFollowingStep(journeyWrapper.getTripElements().get(indexOfCurrentElement), systemTimeInMillis);
            // UPDATE instructions are rebuilt on every beat; other types are kept until their
            // expiry. Example: with expiry 1000 ms, a beat at 999 keeps the instruction and a beat
            // at 1000 replaces it.
            boolean expiredForAnyReason = currentJourneyInstruction == null || currentJourneyInstruction.getType() == JourneyInstruction.JourneyInstructionType.UPDATE
                    || currentJourneyInstruction.getExpireTimeInUnixEpochMillis() <= systemTimeInMillis;
            if (expiredForAnyReason) {
                currentJourneyInstruction = createNewUpdateInstruction(systemTimeInMillis);
            }

            updateInstruction(currentJourneyInstruction, indexOfCurrentElement, indexOfFollowingStep);
        }
        if (currentJourneyInstruction != null) {
            onTriggerInstruction(currentJourneyInstruction);
        }
    }

    /**
     * Fresh routine instruction for the held journey, stamped with the heartbeat time. It is never
     * flagged new, so posting it adds no high priority and no sound.
     */
    public JourneyInstruction createNewUpdateInstruction(long systemTimeInMillis) {
        if (Log.V) {
            Log.v(TAG, "createNewUpdateInstruction()");
        }
        JourneyInstruction instruction = new JourneyInstruction();
        instruction.setLastUpdateTimeInUnixEpochMillis(systemTimeInMillis);
        instruction.setJourney(journeyWrapper);
        instruction.setNewInstruction(false);
        instruction.setType(JourneyInstruction.JourneyInstructionType.UPDATE);
        return instruction;
    }

    /**
     * Fills the instruction according to the current element's class. An individual element that
     * is the journey's last one is told so, so the journey's end address is shown. Elements of any
     * other class leave the instruction unchanged.
     */
    private void updateInstruction(JourneyInstruction instruction, int indexOfCurrentElement, int indexOfFollowingStep) {
        if (Log.V) {
            Log.v(TAG, "updateInstruction()");
        }
        if (journeyWrapper.getTripElements().get(indexOfCurrentElement) instanceof PublicTransportTrip) {
            modifyToPublicTransportUpdateInstruction(instruction, indexOfCurrentElement, indexOfFollowingStep);
        } else if (journeyWrapper.getTripElements().get(indexOfCurrentElement) instanceof IndividualTrip) {
            boolean isLastIndividualElementForDestAddress = false;
            if (indexOfCurrentElement == journeyWrapper.getTripElements().size() - 1) {
                isLastIndividualElementForDestAddress = true;
            }
            modifyToIndividualTransportUpdateInstruction(instruction, indexOfCurrentElement, indexOfFollowingStep, isLastIndividualElementForDestAddress);
        }
    }

    /**
     * Fills the instruction for a public transport element. When a link leads to the following
     * element, that element counts as part of the same ride: the end time and penultimate stop
     * come from it, and a LineChange link also records its line name and start stop. Only the
     * immediately following element is joined this way.
     */
    private void modifyToPublicTransportUpdateInstruction(JourneyInstruction instruction,
                                                          int indexOfCurrentElement, int indexOfFollowingStep) {
        if (Log.V) {
            Log.v(TAG, "modifyToPublicTransportUpdateInstruction()");
        }
        JourneyWrapper wrapper = instruction.getJourney();
        PublicTransportTrip trip = (PublicTransportTrip) wrapper.getTripElements().get(indexOfCurrentElement);
        //line change
        int indexOfLastElementInCurrentLine = indexOfCurrentElement;
        JourneyLinkElement link = wrapper.getLinkToNextElement(indexOfCurrentElement);
        if (link != null) {
            //next trip element must be a public trip
            indexOfLastElementInCurrentLine = indexOfCurrentElement + 1;
            instruction.setIsTripOrLineChange(true);
            if (link instanceof LineChange) {
                instruction.setLineChangeLineName(((PublicTransportTrip) wrapper.getTripElement(indexOfLastElementInCurrentLine)).getLineName());
                instruction.setLineChangeLocationDescription(wrapper.getTripElement(indexOfLastElementInCurrentLine)
                        .getStart().getLocation().getDescription());
            }
        }

        // Example: with 5 steps (0 to 4), step 3, the one before the last, is used. With 2 steps
        // or fewer, the text is cleared.
        int stepCountForElement = this.journeyWrapper.getStepCountForElement(indexOfLastElementInCurrentLine);
        if (stepCountForElement > 2) {
            int indexOfDiscardStep = stepCountForElement - 2;
            instruction.setPenultimateStepDescription(this.journeyWrapper.getStep(indexOfLastElementInCurrentLine, indexOfDiscardStep).getDescription());
        } else {
            instruction.setPenultimateStepDescription("");
        }

        // A zero estimated departure leaves the real-time flag as it was; this method only ever
        // sets it to true.
        if (trip.getStart().getEstimatedDepartureInUnixEpochMillis() != 0) {
            instruction.setPredictedTime(true);
        }

        instruction.setCurrentElementModalType(trip.getModalType());
        instruction.setCurrentElementLineName(trip.getLineName());
        instruction.setCurrentElementLineDestination(trip.getDestinationText());
        instruction.setCurrentElementEndDescription(trip.getEnd().getLocation().getDescription());
        Prediction prediction = ((PublicTransportTrip) wrapper.getTripElements().get(indexOfLastElementInCurrentLine)).getEnd();
        if (prediction != null) {
            // A non-zero estimated arrival takes precedence; otherwise the scheduled arrival is
            // used.
            instruction.setCurrentElementEndTimeInUnixEpochMillis(prediction.getEstimatedArrivalInUnixEpochMillis() != 0 ?
                    prediction.getEstimatedArrivalInUnixEpochMillis() : prediction.getScheduledArrivalInUnixEpochMillis());
        }


        // The following step is looked up in the current element, not the joined one. Only UPDATE
        // instructions take its arrival time as their expiry.
        if (indexOfFollowingStep >= 0 && this.journeyWrapper.getStep(indexOfCurrentElement, indexOfFollowingStep) != null) {
            JourneyStep followingStep = this.journeyWrapper.getStep(indexOfCurrentElement, indexOfFollowingStep);
            instruction.setNextStepDescription(followingStep.getDescription());
            instruction.setNextStepTimeInUnixEpochMillis(followingStep.getBestArrivalTimeInUnixEpochMillis());
            if (instruction.getType() == JourneyInstruction.JourneyInstructionType.UPDATE) {
                instruction.setExpireTimeInUnixEpochMillis(followingStep.getBestArrivalTimeInUnixEpochMillis());
            }
        }
    }

    /**
     * Fills the instruction for an individual element. On the journey's last element, both the end
     * and the next step show the journey's end location. Walking legs are always marked as
     * real-time.
     */
    private void modifyToIndividualTransportUpdateInstruction(JourneyInstruction instruction,
                                                              int indexOfCurrentElement, int indexOfFollowingStep, boolean lastElement) {
        if (Log.V) {
            Log.v(TAG, "modifyToIndividualTransportUpdateInstruction()");
        }

        JourneyWrapper wrapper = instruction.getJourney();
        String currentElementDescription = wrapper.getTripElements().get(indexOfCurrentElement)
                .getEnd().getLocation().getDescription();
        instruction.setCurrentElementEndDescription(lastElement ? wrapper.getEndLocation().getDescription() : currentElementDescription);
        instruction.setCurrentElementModalType(wrapper.getTripElements().get(indexOfCurrentElement).getModalType());

        // A negative index means there is no following step, so the next-step fields and expiry
        // keep their previous values.
        if (indexOfFollowingStep >= 0) {
            JourneyStep followingStep = wrapper.getStep(indexOfCurrentElement, indexOfFollowingStep);
            String nextElementDescription = followingStep.getDescription();
            instruction.setNextStepDescription(lastElement ? wrapper.getEndLocation().getDescription() : nextElementDescription);
            instruction.setNextStepTimeInUnixEpochMillis(followingStep.getBestArrivalTimeInUnixEpochMillis());
            if (instruction.getType() == JourneyInstruction.JourneyInstructionType.UPDATE) {
                instruction.setExpireTimeInUnixEpochMillis(followingStep.getBestArrivalTimeInUnixEpochMillis());
            }
        }
        instruction.setPredictedTime(true);
    }

}

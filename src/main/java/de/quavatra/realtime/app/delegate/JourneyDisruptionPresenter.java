/*
 * Turns two journey status events, disturbed and unknown id, into a warning for the user. For each
 * one it builds a localized title, a short text and a long text around a compact
 * start-to-destination description. When BaseActivity reports itself visible, the long text is
 * shown in a dialog activity; otherwise the short text goes into a high-priority notification.
 * Tapping the notification opens the same dialog. It also offers an action that searches
 * alternatives from the journey's next step to its end, and it plays a sound. All notifications
 * share one id, so a newer warning replaces the one already shown.
 */
package de.quavatra.realtime.app.delegate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.BaseActivity;
import de.quavatra.realtime.app.activity.SearchAlternativesForDisruptedMessageHelperActivity;
import de.quavatra.realtime.app.alarm.InstructionSoundPlayer;
import de.quavatra.realtime.app.dialog.JourneyDisruptedDialogActivity;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.util.Log;

/**
 * Shows the journey disrupted notifications or dialogs when a
 * {@link JourneyWrapper} is onJourneyStatusDisturbed or onJourneyStatusUnknownId events fired.
 * 
 */
public class JourneyDisruptionPresenter extends OnJourneyUpdateAdapter {
  private static final String TAG = JourneyDisruptionPresenter.class.getName();

  // custom notification id for journey disrupted notifications. since we are not showing
  // multiple _different_ notifications, simply having the same id for all of them is fine.
  private static final int JOURNEY_DISRUPTION_NOTIFICATION_ID = R.id.journey_disruption_notification;
  private final Context context;
  /**
   * One player per presenter, used after each notification is posted.
   */
  private final InstructionSoundPlayer instructionSoundPlayer = new InstructionSoundPlayer();

  public JourneyDisruptionPresenter(Context context) {
    if (Log.D) Log.d(TAG, "new JourneyDisruptionPresenter()");
    // The context is used for string resources, starting activities and the notification service.
    this.context = context;
  }

  @Override
  public void onJourneyStatusDisturbed(JourneyWrapper journey) {
    if (Log.I) Log.i(TAG, "onJourneyStatusDisturbed() - uuid: " + journey.getUuid());
    // Both event handlers use this description as the format argument of their short and long
    // texts.
    String journeyDescription = createCompactJourneyDescription(journey);
    final String dialogTitle = context.getResources()
        .getString(R.string.journey_disturbed_title);
    final String contentTextShort = context.getResources()
        .getString(R.string.journey_disturbed_content_short, journeyDescription);
    final String contentTextBig = context.getString(
        R.string.journey_disturbed_content_long, journeyDescription);
    showDisruptionWarning(journey, dialogTitle, contentTextShort, contentTextBig);
  }

  @Override
  public void onJourneyStatusUnknownId(JourneyWrapper journey) {
    if (Log.I) Log.i(TAG, "onJourneyStatusUnknownId() - uuid: " + journey.getUuid());
    String journeyDescription = createCompactJourneyDescription(journey);
    final String dialogTitle = context.getResources()
        .getString(R.string.journey_unknown_id_title);
    final String contentTextShort = context.getResources()
        .getString(R.string.journey_unknown_id_content_short, journeyDescription);
    final String contentTextBig = context.getString(
        R.string.journey_unknown_id_content_long, journeyDescription);
    showDisruptionWarning(journey, dialogTitle, contentTextShort, contentTextBig);
  }

  private String createCompactJourneyDescription(JourneyWrapper journey) {
    if (Log.V) Log.v(TAG, "createCompactJourneyDescription()");
    // Start and destination stay null when the journey lacks the matching location; they are
    // passed to the format string as they are.
    String start = null;
    if (journey.getStartLocation() != null) {
      start = journey.getStartLocation().getDescription();
    }
    String destination = null;
    if (journey.getEndLocation() != null) {
      destination = journey.getEndLocation().getDescription();
    }
    return context.getString(R.string.journey_compact_description, start, destination);
  }

  /**
   * Shows a warning to the user, either as a dialog or as a notification.
   * 
   * @param shortContent Represents the short text content, usable in a notification for instance.
   * @param longContent Represents the big text content, usable in a dialog or expanded
   *          notification.
   */
  private void showDisruptionWarning(JourneyWrapper journey,
      String title,
      String shortContent,
      String longContent) {
    if (Log.D) Log.d(TAG, "showDisruptionWarning()");
    // The choice depends only on app visibility at the moment of the event: a dialog gets the long
    // text, a notification the short one.
    if (BaseActivity.isVisible()) {
      showDialog(journey, title, longContent);
    } else {
      showNotification(journey, title, shortContent);
    }
  }

  private void showDialog(JourneyWrapper journey, String title, String content) {
    if (Log.D) Log.d(TAG, "showDialog()");
    Intent intent = new Intent(context, JourneyDisruptedDialogActivity.class);
    intent.putExtras(JourneyDisruptedDialogActivity.newIntentExtras(journey, title, content));
    // Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  private void showNotification(JourneyWrapper journey, String title, String content) {
    if (Log.V) Log.v(TAG, "showNotification()");
    // The notification receives only the short text, so the expanded BigTextStyle view shows that
    // same short text.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSmallIcon(R.drawable.ic_notify_warning)
        .setContentTitle(title)
        .setContentText(content)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
        .setContentText(content)
        .setPriority(NotificationCompat.PRIORITY_HIGH);
    NotificationManager manager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    addSearchNewAction(builder, journey);
    Intent dialogIntent = new Intent(context, JourneyDisruptedDialogActivity.class);
    dialogIntent.putExtras(JourneyDisruptedDialogActivity.newIntentExtras(journey, title, content));
    // With request code 0 and FLAG_UPDATE_CURRENT, the existing pending intent is reused and its
    // extras are replaced by those of the latest warning.
    builder.setContentIntent(PendingIntent.getActivity(context, 0, dialogIntent,
        PendingIntent.FLAG_UPDATE_CURRENT));
    Notification notification = builder.build();
    // Auto-cancel removes the notification once the user taps it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    // Reusing the fixed id replaces any earlier disruption notification instead of adding a second
    // one.
    manager.notify(JOURNEY_DISRUPTION_NOTIFICATION_ID, notification);
    instructionSoundPlayer.playNotificationSound(context);
  }

  private void addSearchNewAction(NotificationCompat.Builder builder, JourneyWrapper journey) {
    if (Log.V) Log.v(TAG, "addDetailsActivityIntentToNotificationBuilder()");
    JourneySearchPreset preset = new JourneySearchPreset();
    // The search starts at the location of the journey's next step as of the current time and ends
    // at the journey's end location.
    preset.setStart(journey.getNextStepLocation(System.currentTimeMillis()));
    preset.setDestination(journey.getEndLocation());
    Intent alternativeSearchDetailsIntent = new Intent(context,
        SearchAlternativesForDisruptedMessageHelperActivity.class);
    alternativeSearchDetailsIntent.putExtras(SearchAlternativesForDisruptedMessageHelperActivity
        .newIntentExtras(preset, JOURNEY_DISRUPTION_NOTIFICATION_ID));

    // The back stack is built from the parent declared for the helper activity, so navigating back
    // from the search leads to that parent.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addParentStack(SearchAlternativesForDisruptedMessageHelperActivity.class);
    stackBuilder.addNextIntent(alternativeSearchDetailsIntent);
    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    builder.addAction(R.drawable.ic_search,
        context.getString(R.string.journey_disruption_search_new), resultPendingIntent);
  }
}

package de.quavatra.realtime.app.delegate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.UpdateActivity;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdater;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterFacade;
import de.quavatra.realtime.app.util.Log;

/**
 * Handling notifications on update activities in general.
 */
public class StaticDataBaseUpdaterNotificationPresenter implements
        StaticMapDataBaseUpdaterFacade.StaticMapDataBaseUpdaterListener {

    /**
     * This class' tag for logs.
     */
    private static final String TAG = StaticDataBaseUpdaterNotificationPresenter.class
            .getName();

    /**
     * The calling object is sharing its context.
     */
    private final Context context;

    /**
     * This variable holds the instance of the {@link NotificationManager}
     * class.
     */
    private final NotificationManager notificationManager;

    /**
     * Creating this presenter with a new {@link NotificationManager} instance
     * and a {@link Context} to be available for later deployment of received
     * notifications.
     * 
     * @param context
     *            The calling object is sharing its context.
     */
    public StaticDataBaseUpdaterNotificationPresenter(final Context context) {
        if (Log.D) {
            Log.d(TAG, "new StaticDataBaseUpdaterNotificationPresenter()");
        }
        this.context = context;

        // The manager is looked up once and reused for every state change.
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onServiceStateChanged(
            final StaticMapDataBaseUpdater.UpdaterState serviceState) {
        if (Log.V) {
            Log.v(TAG, "onServiceStateChanged()");
        }
        // Every state posts under the same notification id, so each new state replaces the
        // previous notification instead of adding another. Only FINISHED and FAILED produce a
        // dismissible notification; all earlier states stay ongoing. A state without a case leaves
        // the current notification as it is.
        switch (serviceState) {
        case INITIALIZING:
            showNotification(R.drawable.ic_stat_notify_download,
                    R.string.initializing_update, true);
            break;
        case CHECKING_UPDATES:
            showNotification(R.drawable.ic_stat_notify_download,
                    R.string.checking_for_updates, true);
            break;
        case DOWNLOADING_UPDATES:
            showNotification(R.drawable.ic_stat_notify_download,
                    R.string.downloading_update_notify, true);
            break;
        case PROCESSING_UPDATES:
            showNotification(R.drawable.ic_stat_notify_update,
                    R.string.processing_update_notify, true);
            break;
        case FINISHING:
            showNotification(R.drawable.ic_stat_notify_update,
                    R.string.update_finishing, true);
            break;
        case FINISHED:
            showNotification(R.drawable.ic_stat_notify_done,
                    R.string.update_complete, false);
            break;
        case FAILED:
            showNotification(R.drawable.ic_stat_notify_warning,
                    R.string.update_failed_notify, false);
            break;
        default:
            break;
        }
    }

    /**
     * Showing an update notification in the notification area; ongoing ones
     * carry an indeterminate progress bar.
     */
    private void showNotification(final int icon, final int text,
            final boolean isOngoing) {
        if (Log.V) {
            Log.v(TAG, "showNotification()");
        }
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(icon)
                .setContentTitle(
                        context.getString(R.string.update_data_notify_title,
                                context.getString(R.string.app_name)))
                .setOngoing(isOngoing)
                .setContentText(context.getString(text));

        // An ongoing notification cannot be swiped away, so a tap on it opens UpdateActivity. The
        // final notifications auto-cancel when tapped.
        if (isOngoing) {
            // Indeterminate progress ignores the maximum and current values; 1 and 1 only fill the
            // signature.
            mBuilder.setProgress(1, 1, true);
            addUpdateActivityIntentToNotificationBuilder(mBuilder);
        } else {
            addEmptyIntentToNotificationBuilder(mBuilder);
            mBuilder.setAutoCancel(true);
        }
        notificationManager.notify(R.id.static_data_base_update_notification,
                mBuilder.build());
    }

    /**
     * Adding an <code>Intent</code> to the current
     * <code>NotificationBuilder</code> to open the
     * <code>UpdateActivity</code> from the status bar.
     * 
     * @param builder
     *            The NotificationBuilder to be altered with a new Intent.
     */
    private void addUpdateActivityIntentToNotificationBuilder(
            final NotificationCompat.Builder builder) {
        if (Log.V) {
            Log.v(TAG, "addUpdateActivityIntentToNotificationBuilder()");
        }

        // Create an Intent for the activity you want to start
        final Intent resultIntent = new Intent(context, UpdateActivity.class);
        // Create the TaskStackBuilder and add the intent, which inflates the
        // back stack
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent chain is pushed before the update intent, so UpdateActivity ends up on top of
        // the rebuilt back stack and Back leads through that chain.
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Get the PendingIntent containing the entire back stack
        final PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(0, 134217730);

        // Request code 0 with the same notification id means every ongoing state carries the same
        // pending intent.
        builder.setContentIntent(resultPendingIntent);
    }

    /**
     * Adding an empty <code>Intent</code> to the current
     * <code>NotificationBuilder</code>.
     * 
     * @param builder
     *            The NotificationBuilder to be altered with a new Intent.
     */
    private void addEmptyIntentToNotificationBuilder(
            final NotificationCompat.Builder builder) {
        if (Log.V) {
            Log.v(TAG, "addEmptyIntentToNotificationBuilder()");
        }

        // An intent with no component or action opens nothing, so tapping the final notification
        // only dismisses it.
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(), 0));
    }
}

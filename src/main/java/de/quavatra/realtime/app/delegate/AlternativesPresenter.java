/*
 * Tells the user about alternative journeys when at least one exists. If an app activity is
 * visible it opens a dialog activity; otherwise it posts a status-bar notification whose tap opens
 * the alternatives selection screen with its parent stack rebuilt. The notification path runs from
 * showAlternativesNotification to createAlternativesListActivityIntent and then showNotification,
 * which posts the notification and plays a sound. isNotificationActive records that post so that a
 * change of active journey removes the stale notification through cancelNotification.
 */
package de.quavatra.realtime.app.delegate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.BaseActivity;
import de.quavatra.realtime.app.activity.JourneyAlternativesSelectionActivity;
import de.quavatra.realtime.app.alarm.InstructionSoundPlayer;
import de.quavatra.realtime.app.dialog.AlternativeJourneysDialogActivity;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.util.Log;

/**
 * A AlternativesPresenter is a journey update listener.
 * If there is a alternative route to the destination, it displays a Dialog or Notification
 * 
 */
public class AlternativesPresenter extends OnJourneyUpdateAdapter {

	private static final String TAG = AlternativesPresenter.class.getName();
	/**
	 * Same id as CommunicationDisruptionPresenter uses, but posted and cancelled here together with
	 * TAG, so it neither replaces nor removes that presenter's error notification.
	 */
	private static final int ERROR_NOTIFICATION_ID = R.id.active_journeys_updater_service_error_notification;
	/**
	 * Set when showNotification posts and cleared by cancelNotification. It is not cleared when
	 * the user taps the auto-cancel notification, so it tracks only this class's own posts and
	 * cancels.
	 */
	private boolean isNotificationActive = false;
	private Context context;
	private InstructionSoundPlayer instructionSoundPlayer = new InstructionSoundPlayer();

	public AlternativesPresenter(Context context) {
		if (Log.D)
			Log.d(TAG, "new AlternativesPresenter()");
		this.context = context;
	}

	@Override
	public void onJourneyAlternativesUpdate(JourneyWrapper journeyWrapper, JourneyWrapperResults alternatives) {
		if (Log.V)
			Log.v(TAG, "onJourneyAlternativesUpdate()");
		// An empty result list produces neither a dialog nor a notification.
		if (!(alternatives.getResultList().isEmpty())) {
			// If an app activity is in the foreground, the dialog appears at once; otherwise the
			// user is reached through the status bar.
			if (BaseActivity.isVisible()) {
				showAlternativesDialog(journeyWrapper, alternatives);
			} else {
				showAlternativesNotification(journeyWrapper, alternatives);
			}
		}
	}

	/**
	 * Displays the AlternativesDialog
	 */
	private void showAlternativesDialog(JourneyWrapper journeyWrapper, JourneyWrapperResults alternatives) {
		if (Log.D)
			Log.d(TAG, "showAlternativesDialog()");
		Intent intent = new Intent(context, AlternativeJourneysDialogActivity.class);
		intent.putExtras(AlternativeJourneysDialogActivity.newIntentExtras(journeyWrapper, alternatives));
		// The context may not be an activity, and starting an activity from such a context
		// requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	/**
	 * Displays the AlternativesNotification
	 */
	private void showAlternativesNotification(JourneyWrapper journeyWrapper, JourneyWrapperResults alternatives) {
		if (Log.D)
			Log.d(TAG, "showAlternativesNotification()");

		// Prepare the notification to be shown in the status bar
		String notificationTitle = context.getResources().getString(R.string.journey_alternatives_notification_title);
		String notificationContent = context.getResources().getString(
				R.string.journey_alternatives_notification_subtitle);
		// Auto-cancel removes the notification when the user taps it; showNotification ORs this
		// into the built notification's flags.
		int flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent intent = createAlternativesListActivityIntent(journeyWrapper, alternatives);
		boolean playSound = true;

		// Show the notification
		showNotification(notificationTitle, notificationContent, flags, intent, playSound);
	}

	/**
	 * Creates a pending Intent to be used with the AlternativesNotification
	 * 
	 */
	private PendingIntent createAlternativesListActivityIntent(JourneyWrapper journeyWrapper,
			JourneyWrapperResults alternatives) {
		if (Log.V)
			Log.v(TAG, "createAlternativesListActivityIntent()");
		Intent intent = new Intent(context, JourneyAlternativesSelectionActivity.class);
		intent.putExtras(JourneyAlternativesSelectionActivity.newIntentExtras(journeyWrapper, alternatives));
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the selection activity's declared parent activities, so Back from that screen goes
		// to them.
		stackBuilder.addParentStack(JourneyAlternativesSelectionActivity.class);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT lets a later post replace the extras of the
		// earlier pending intent, so a tap shows the newest alternatives. FLAG_ONE_SHOT lets the
		// intent fire only once.
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void showNotification(String notificationTitle, String notificationContent, int flags,
			PendingIntent intent, boolean playSound) {
		if (Log.V)
			Log.v(TAG, "showNotification()");
		// Marked before posting so that onChangeActiveJourney knows there is a notification to
		// cancel.
		this.isNotificationActive = true;
		// Prepare your large Notification icon.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.switch_to_alternative_icon_colorable);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setSmallIcon(R.drawable.ic_stat_notify_navigation)
				.setLargeIcon(largeIcon)
				.setContentTitle(notificationTitle)
				.setContentText(notificationContent);
		if (intent != null) {
			builder.setContentIntent(intent);
		}
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// The flags are applied to the built Notification rather than set through the builder.
		notification.flags |= flags;

		// Posting again with the same tag and id replaces the previous alternatives notification
		// instead of adding a second one.
		mNotificationManager.notify(TAG, ERROR_NOTIFICATION_ID, notification);

		// The only caller passes true, so every alternatives notification plays the sound.
		if (playSound) {
			instructionSoundPlayer.playNotificationSound(context);
		}
	}

	@Override
	public void onChangeActiveJourney(JourneyWrapper activeJourney) {
		if (Log.V)
			Log.v(TAG, "onChangeActiveJourney()");
		/* alternatives on other journeys are ignored */
		if (isNotificationActive) {
			cancelNotification();
		}
	}

	/**
	 * Removes the current AlternativesNotification
	 */
	private void cancelNotification() {
		if (Log.D)
			Log.d(TAG, "cancelNotification()");
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(TAG, ERROR_NOTIFICATION_ID);
		isNotificationActive = false;
	}

}

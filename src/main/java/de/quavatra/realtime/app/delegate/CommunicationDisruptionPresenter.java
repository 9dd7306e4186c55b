/*
 * Shows one persistent warning notification while journey updates fail and removes it once an
 * update succeeds or the active journey changes. Each of the four failure callbacks goes through
 * showNotification, which posts only when no error notification is active. As a result, a run of
 * failures gives one post and one sound. isNotificationActive links the show and cancel paths.
 */
package de.quavatra.realtime.app.delegate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.alarm.InstructionSoundPlayer;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.util.Log;

public class CommunicationDisruptionPresenter extends OnJourneyUpdateAdapter {
	private static final String TAG = JourneyDisruptionPresenter.class.getName();
	private static final int ERROR_NOTIFICATION_ID = R.id.active_journeys_updater_service_error_notification;
	private boolean isNotificationActive = false;
	private final InstructionSoundPlayer instructionSoundPlayer = new InstructionSoundPlayer();
	private final Context context;

	public CommunicationDisruptionPresenter(Context context) {
		super();
		if (Log.V)
			Log.v(TAG, "new CommunicationDisruptionPresenter()");
		this.context = context;
	}

	@Override
	public void onJourneyUpdate(JourneyWrapper activeJourney) {
		if (Log.V)
			Log.v(TAG, "onJourneyUpdate()");
		// Any successful update clears the error, even when none is shown; cancelling a
		// notification that is absent has no effect.
		cancelNotification();
	}

	@Override
	public void onChangeActiveJourney(JourneyWrapper activeJourney) {
		if (Log.V)
			Log.v(TAG, "onChangeActiveJourney()");
		if (isNotificationActive) {
			cancelNotification();
		}
	}

	@Override
	public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper activeJourney) {
		if (Log.V)
			Log.v(TAG, "onJourneyUpdateFailWithoutUraServer()");
		showNotification();
	}

	@Override
	public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper activeJourney) {
		if (Log.V)
			Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection()");
		showNotification();
	}

	@Override
	public void onJourneyUpdateFailUnknownCause(JourneyWrapper activeJourney) {
		if (Log.V)
			Log.v(TAG, "onJourneyUpdateFailUnknownCause()");
		showNotification();
	}

	@Override
	public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journey) {
		if (Log.V)
			Log.v(TAG, "onJourneyUpdateFailGettingPredictions()");
		showNotification();
	}

	private void cancelNotification() {
		if (Log.D)
			Log.d(TAG, "cancelNotification()");
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ERROR_NOTIFICATION_ID);
		isNotificationActive = false;
	}

	private void showNotification() {
		if (Log.D)
			Log.d(TAG, "showNotification()");
		// Skipping while active stops every failed update from re-posting the notification and
		// replaying the sound. The first failure after a cancel shows it again.
		if (!isNotificationActive) {
			showErrorNotification(context.getResources().getString(R.string.update_error_notification_title),
					context.getResources().getString(R.string.update_error_notification_text),
					createHomeActivityIntent(PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	/**
	 * Creates a pending Intent opening the HomeActivity, to be used with the error notification
	 */
	private PendingIntent createHomeActivityIntent(int pendingIntentFlags) {
		if (Log.V)
			Log.v(TAG, "createHomeActivityIntent()");
		Intent intent = new Intent(context, HomeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(HomeActivity.class);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across posts.
		return stackBuilder.getPendingIntent(0, pendingIntentFlags);
	}

	private void showErrorNotification(String notificationTitle, String notificationContent, PendingIntent intent) {
		if (Log.V)
			Log.v(TAG, "showErrorNotification()");
		// Set before posting so that showNotification suppresses later failures.
		this.isNotificationActive = true;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// Auto-cancel is off, so tapping through to the home screen leaves the warning in place
		// and only cancelNotification removes it. BigTextStyle lets the full text show when the
		// notification is expanded.
		builder.setSmallIcon(R.drawable.ic_notify_warning)
				.setContentTitle(notificationTitle)
				.setAutoCancel(false)
				.setContentText(notificationContent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent))
				.setContentText(notificationContent);
		if (intent != null) {
			builder.setContentIntent(intent);
		}
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted without a tag, so it does not replace AlternativesPresenter's notification, which
		// uses a tag with the same id.
		mNotificationManager.notify(ERROR_NOTIFICATION_ID, builder.build());

		instructionSoundPlayer.playNotificationSound(context);
	}
}

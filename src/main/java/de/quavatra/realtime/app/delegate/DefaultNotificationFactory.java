/*
 * Builds a plain notification that is visible on the lock screen, with a default title formatted
 * with the app name, default content text and the navigation icon; it sets no tap action or flags.
 */
package de.quavatra.realtime.app.delegate;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import de.quavatra.realtime.app.R;

public class DefaultNotificationFactory {
	/**
	 * Public so that code posting the default notification can use the same id to update or cancel
	 * it.
	 */
	public static final int NOTIFICATION_ID = R.id.journey_update_service_notification;

	public static Notification createDefaultNotification(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		mBuilder
				.setContentTitle(
						context.getResources().getString(R.string.notification_title_default,
								context.getString(R.string.app_name)))
				.setContentText(context.getResources().getString(R.string.notification_content_default))
				.setSmallIcon(R.drawable.ic_stat_notify_navigation);
		return mBuilder.build();
	}
}

/*
 * Trampoline activity started from a disruption notification: it cancels that notification, opens
 * HomeActivity with the journey search preset, and finishes without showing a layout. Both values
 * arrive in the extras built by newIntentExtras.
 */
package de.quavatra.realtime.app.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.util.Log;

/**
 * Activity to fill the intent that is sent from the notification. After the intent has been filled it sends it
 * and terminates itself immediately.
 */
public class SearchAlternativesForDisruptedMessageHelperActivity extends Activity {

	private static final String TAG = SearchAlternativesForDisruptedMessageHelperActivity.class.getName();

	private static final String ARGUMENT_KEY_PRESET = TAG + ".ARGUMENT_KEY_PRESET";
	private static final String ARGUMENT_KEY_NOTIFICATION_ID = TAG + ".ARGUMENT_KEY_NOTIFICATION_ID";

	private JourneySearchPreset journeySearchPreset;
	/**
	 * Stays 0, and the preset stays null, when the matching extra is missing.
	 */
	private int notificationId;

	/**
	 * Create the intent extras bundle that contains all needed values.
	 */
	public static Bundle newIntentExtras(JourneySearchPreset journeySearchPreset, int notificationId) {
		if (Log.D) Log.d(TAG, "newIntentExtras()");

		final Bundle bundle = new Bundle(2);

		// Stored as a Serializable; readExtras casts it back to JourneySearchPreset.
		bundle.putSerializable(ARGUMENT_KEY_PRESET, journeySearchPreset);
		bundle.putInt(ARGUMENT_KEY_NOTIFICATION_ID, notificationId);

		return bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.D) Log.d(TAG, "onCreate()");

		// Extras must be read first, because the cancel call and the HomeActivity intent below use
		// them.
		readExtras();

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification whose id was passed in through newIntentExtras.
		notificationManager.cancel(notificationId);

		Intent intent =
				new Intent(SearchAlternativesForDisruptedMessageHelperActivity.this, HomeActivity.class);
		intent.putExtras(HomeActivity.newIntentExtras(journeySearchPreset));
		startActivity(intent);

		// Finishing right after startActivity leaves HomeActivity in front and keeps this helper
		// out of the back stack.
		finish();
	}

	/**
	 * read all needed extras from the intent extras bundle.
	 */
	private void readExtras() {
		if (Log.D) Log.d(TAG, "readExtras()");

		final Bundle argumentBundle = getIntent().getExtras();
		if ((argumentBundle != null) && argumentBundle.containsKey(ARGUMENT_KEY_PRESET)) {
			journeySearchPreset = (JourneySearchPreset) argumentBundle.getSerializable(ARGUMENT_KEY_PRESET);
		}

		if ((argumentBundle != null) && argumentBundle.containsKey(ARGUMENT_KEY_NOTIFICATION_ID)) {
			notificationId = argumentBundle.getInt(ARGUMENT_KEY_NOTIFICATION_ID);
		}
	}
}

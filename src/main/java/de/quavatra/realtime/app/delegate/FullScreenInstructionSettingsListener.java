/*
 * Caches the full-screen-instructions preference and decides whether a full-screen instruction
 * should be shown now. The constructor reads the stored value and registers itself, after which
 * onSharedPreferenceChanged refreshes the cache whenever that key changes.
 * isFullScreenInstructionsVisible combines the cached mode with the screen state and activity
 * visibility.
 */
package de.quavatra.realtime.app.delegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.activity.BaseActivity;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.fragment.SettingsFragment;

/**
 * A FullScreenInstructionSettingsListener is a settings Listener. It reads the state of an Settings and responds to incoming changes
 * 
 */

public class FullScreenInstructionSettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = FullScreenInstructionSettingsListener.class.getSimpleName();

	/**
	 * Parsed from a string preference. The default "-1" applies when the key is missing, and a
	 * non-numeric stored value makes parseInt throw.
	 */
	private int fullscreenInstructionSettingsType;
	private final Context context;

	public FullScreenInstructionSettingsListener(Context context) {
		if (Log.D)
			Log.d(TAG, "new FullScreenInstructionSettingsListener()");
		this.context = context;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		this.fullscreenInstructionSettingsType = Integer.parseInt(sharedPref.getString(
				"pref_check_full_screen_instructions", "-1"));
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (Log.D)
			Log.d(TAG, "onSharedPreferenceChanged()");
		// Changes to any other key leave the cached mode unchanged.
		if ((key.equals("pref_check_full_screen_instructions"))) {
			this.fullscreenInstructionSettingsType = Integer.parseInt(sharedPreferences.getString(
					"pref_check_full_screen_instructions", "-1"));
		}
	}

	public boolean isFullScreenInstructionsVisible() {
		if (Log.D)
			Log.d(TAG, "fullScreenInstructionsVisible()");
		boolean showMessageActivity = false;
		boolean displayIsOn;
		boolean instructionsAlways = (fullscreenInstructionSettingsType == SettingsFragment.FULL_SCREEN_INSTRUCTION_ALWAYS);
		boolean instructionsDisplayOn = (fullscreenInstructionSettingsType == SettingsFragment.FULL_SCREEN_INSTRUCTION_CONDITIONAL);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if (Build.VERSION.SDK_INT > 19) {
			/* calls method only for API level 20 or above */
			displayIsOn = pm.isInteractive();
		} else {
			// isScreenOn covers API 19 and below, where isInteractive is unavailable.
			displayIsOn = pm.isScreenOn();
		}

		// ALWAYS shows in every case, and CONDITIONAL shows when the screen is off or an app
		// activity is visible. For example, CONDITIONAL with the screen on and no visible activity
		// returns false, and any other mode value returns false.
		if (instructionsAlways || (instructionsDisplayOn && (!displayIsOn || BaseActivity.isVisible()))) {
			showMessageActivity = true;
		}
		return showMessageActivity;
	}
}

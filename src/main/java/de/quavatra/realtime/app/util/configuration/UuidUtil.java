/*
 * Gives the installation a stable random identifier. The first getUuid call finds no stored value,
 * generates a UUID, saves it in the default shared preferences under "UUID" and reads it back.
 * Later calls return the stored value.
 */
package de.quavatra.realtime.app.util.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.util.Log;

import java.util.UUID;

public class UuidUtil {
	private static final String UUID_KEY = "UUID";

	private static final String TAG = UuidUtil.class.getName();

	public static String getUuid(Context context) {
		if (Log.D) Log.d(TAG, "getUuid()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = prefs.getString(UUID_KEY, "");
		// An empty string is the "absent" default passed to getString, so a stored empty value
		// also triggers a new UUID.
		if (uuid.isEmpty()) {
			saveUuid(context);
			// apply() updates the in-memory preferences at once and writes to disk later, so this
			// reread already sees the new value.
			uuid = prefs.getString(UUID_KEY, "");
		}
		return uuid;
	}

	private static void saveUuid(Context context) {
		if (Log.D) Log.d(TAG, "saveUuid()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		String uuid = UUID.randomUUID().toString();
		edit.putString(UUID_KEY, uuid);
		edit.apply();
	}
}

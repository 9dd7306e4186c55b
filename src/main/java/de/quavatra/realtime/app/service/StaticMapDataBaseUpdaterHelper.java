package de.quavatra.realtime.app.service;

import android.app.ActivityManager;
import android.content.Context;

import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraBaseVersionChecker;
import de.quavatra.realtime.app.util.UraBaseVersionCheckerListener;

/**
 * Helps with updates of the static map data base: tells whether the
 * {@link StaticMapDataBaseUpdater} service is running, and fetches the base version of the data on
 * the URA server.
 */
public class StaticMapDataBaseUpdaterHelper {

	private final static String TAG = StaticMapDataBaseUpdaterHelper.class.getSimpleName();

	private final Context context;

	public StaticMapDataBaseUpdaterHelper(Context context) {
		this.context = context;
	}

	/**
	 * @return true while the {@link StaticMapDataBaseUpdater} service runs, i.e. an update is
	 * under way
	 */
	public boolean isUpdaterRunning() {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (StaticMapDataBaseUpdater.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the URA server once for the base version of its static map data, through
	 * {@link UraBaseVersionChecker}. The handler is called on the thread the URA client answers on.
	 *
	 * @param handler receives the base version or the failure
	 */
	public void getServerBaseVersion(final StaticMapDataBaseUpdaterHelperHandler handler) {
		if (Log.I)
			Log.i(TAG, "getServerBaseVersion()");

		UraBaseVersionChecker checker = new UraBaseVersionChecker(context);
		checker.setListener(new UraBaseVersionCheckerListener() {
			public void onBaseVersionFromServerRetrieved(String serverBaseVersion, boolean updateAvailable) {
				handler.onGotServerBaseVersion(serverBaseVersion);
			}

			public void onBaseVersionFromServerCannotBeRetrieved() {
				handler.onFailGettingServerBaseVersion(new Exception("Couldn't get the base version from the server."));
			}
		});
		checker.retrieveBaseVersionFromServer();
	}
}

package de.quavatra.realtime.app.service;

import android.app.ActivityManager;
import android.content.Context;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraBaseVersionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraAppClient;
import de.quavatra.realtime.app.util.UraAppClientListener;

import java.util.Arrays;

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
	 * Asks the URA server once for the base version of its static map data. The handler is called
	 * on the thread the URA client answers on.
	 *
	 * @param handler receives the base version or the failure
	 */
	public void getServerBaseVersion(final StaticMapDataBaseUpdaterHelperHandler handler) {
		if (Log.I)
			Log.i(TAG, "getServerBaseVersion()");

		final UraAppClient client = new UraAppClient(context);
		client.setListener(new UraAppClientListener() {
			public void onReceiveUraResponse(UraResponse response) {
				// Response type 3 is the base version response
				if (response.getResponseType() == 3) {
					handler.onGotServerBaseVersion(((UraBaseVersionResponse) response).getVersion());
				}
			}

			public void onReceiveEmptyUraResponse() {
				handler.onFailGettingServerBaseVersion(new Exception("The server sent no base version."));
			}

			public void onFinishProcessingUraQuery() {
			}

			public void onFailWithoutUraServer() {
				handler.onFailGettingServerBaseVersion(new Exception("The server is not available."));
			}

			public void onFailWithoutInternetConnection() {
				handler.onFailGettingServerBaseVersion(new Exception("The Internet connection is not available."));
			}

			public void onFailGettingResponse() {
				handler.onFailGettingServerBaseVersion(new Exception("Couldn't get the base version from the server."));
			}

			public void onFailWithUnknownException(Exception exception) {
				handler.onFailGettingServerBaseVersion(exception);
			}
		});

		client.setQuery(createBaseVersionQuery(), new UraAppClient.OnQueryListener() {
			public void onReadyToStartQuery() {
				client.startOneTimeQuery();
			}
		});
	}

	/**
	 * Creates a query to retrieve the base version from the URA server.
	 *
	 * @return the base version query
	 */
	private UraQuery createBaseVersionQuery() {
		final UraQuery uraQuery = new UraQuery();
		// Asks only for the base version, so the response holds no other data.
		uraQuery.setReturnList(Arrays.asList(new String[]{"baseversion"}));
		return uraQuery;
	}
}

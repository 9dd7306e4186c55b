package de.quavatra.realtime.app.service;

/**
 * Receives the result of {@link StaticMapDataBaseUpdaterHelper#getServerBaseVersion}.
 */
public interface StaticMapDataBaseUpdaterHelperHandler {

	/**
	 * @param serverBaseVersion the base version of the static map data on the URA server
	 */
	void onGotServerBaseVersion(String serverBaseVersion);

	/**
	 * @param exception tells why the base version could not be fetched
	 */
	void onFailGettingServerBaseVersion(Exception exception);
}

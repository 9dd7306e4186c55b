package de.quavatra.realtime.app.util;

/**
 * Receives the result of a {@link UraBaseVersionChecker}.
 */
public interface UraBaseVersionCheckerListener {

    /**
     * @param serverBaseVersion the base version of the static data on the server
     * @param updateAvailable true if it differs from the local one
     */
    void onBaseVersionFromServerRetrieved(String serverBaseVersion, boolean updateAvailable);

    void onBaseVersionFromServerCannotBeRetrieved();
}

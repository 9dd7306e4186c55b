package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.response.UraResponse;

/**
 * Receives what a {@link UraAppClient} gets from the URA server: each record of a response, the
 * end of a response, and the kind of failure if the query failed.
 */
public interface UraAppClientListener {

    void onReceiveUraResponse(UraResponse response);

    /**
     * The server answered that it has no data for the query.
     */
    void onReceiveEmptyUraResponse();

    void onFinishProcessingUraQuery();

    void onFailWithoutUraServer();

    void onFailWithoutInternetConnection();

    /**
     * The server's response could not be used.
     */
    void onFailGettingResponse();

    void onFailWithUnknownException(Exception e);
}

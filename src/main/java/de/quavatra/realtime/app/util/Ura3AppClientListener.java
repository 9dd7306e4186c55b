package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;

/**
 * Receives what a {@link Ura3AppClient} gets from the URA 3 server: the start of each query, the
 * response, the end of a response, and the kind of failure if the query failed.
 */
public interface Ura3AppClientListener {

    void onBeginQuery();

    void onReceiveUraResponse(UraResponseEntity responseEntity);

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

package de.quavatra.realtime.app.util;

/**
 * Receives the changes of the messages a {@link UraMessageResponseProvider} shows.
 */
public interface UraMessageResponseProviderListener {

    void onUpdateDisplayedMessages();

    void onReceiveEmptyMessageList();

    void onFailGettingResponse();

    void onFailWithUnknownException(Exception e);
}

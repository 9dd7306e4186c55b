package de.quavatra.smartcardreader.websocket;

/**
 * Receives what the load server sends through the {@link LoadSocket}. Both methods are called on
 * the socket's reading thread.
 */
public interface OnNFCCommandReceived {

    /**
     * Passes a command APDU from the server to the card.
     *
     * @param command the command APDU
     * @return the card's response, or null if the card did not answer
     */
    byte[] onNFCCommandReceived(byte[] command);

    /**
     * A message of the server other than a command, or "Disco" when the socket was closed.
     *
     * @param message the message
     */
    void onOtherMessageReceived(String message);
}

package de.quavatra.realtime.app.ura.response.data;

/**
 * A link where the vehicle continues under another line, so the passenger stays on board.
 */
public class LineChange extends JourneyLinkElement {

}

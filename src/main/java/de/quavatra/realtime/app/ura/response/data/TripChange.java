package de.quavatra.realtime.app.ura.response.data;

/**
 * A link where the vehicle continues as another trip (a new destination), so the passenger stays
 * on board.
 */
public class TripChange extends JourneyLinkElement {

}

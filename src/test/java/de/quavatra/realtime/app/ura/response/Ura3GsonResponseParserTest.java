/*
 * Parses a JSON Journey that holds one walking trip with a two-point route. The test writes it
 * back with writeJourneyData and parses that output again. It then checks that the walk's end
 * point survives the round trip unchanged.
 */
package de.quavatra.realtime.app.ura.response;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quavatra.realtime.app.ura.response.data.GeoCoordinate;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.Journey;

/**
 * A tracked journey is stored with the bookmarks as the parser writes it and read back when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class Ura3GsonResponseParserTest {

    @Test
    public void aJourneyWrittenForTheBookmarksReadsBackWithItsWalkingPath() {
        Ura3GsonResponseParser parser = new Ura3GsonResponseParser();
        // Each JSON object names its kind in a type field (Journey, Position, IndividualTrip); the
        // parse result is cast to Journey.
        Journey journey = (Journey) parser.parseData("{\"type\": \"Journey\", \"uuid\": \"J1\", \"status\": \"OK\","
                + " \"startTimeInUnixEpochMillis\": 1797486653000, \"endTimeInUnixEpochMillis\": 1797486780000,"
                + " \"startLocation\": {\"type\": \"Position\", \"latitude\": 51.514, \"longitude\": -0.143},"
                + " \"endLocation\": {\"type\": \"Position\", \"latitude\": 51.5148, \"longitude\": -0.1417},"
                + " \"elementList\": [{\"type\": \"IndividualTrip\", \"uuid\": \"J1/0\", \"modalType\": \"walk/\","
                + "  \"pathData\": {\"routeGeometry\": [[51.514, -0.143], [51.5148, -0.1417]]}}]}");

        // The round trip: the written form must parse back into the same structure.
        Journey stored = (Journey) parser.parseData(parser.writeJourneyData(journey));

        // Index 1 is the second and last point of routeGeometry, the walk's end.
        GeoCoordinate end = ((IndividualTrip) stored.getElementList().get(0)).getPathData().getRouteGeometry().get(1);
        // A delta of 0 requires exact equality after the round trip.
        assertEquals(51.5148, end.getLatitude(), 0);
        assertEquals(-0.1417, end.getLongitude(), 0);
    }
}

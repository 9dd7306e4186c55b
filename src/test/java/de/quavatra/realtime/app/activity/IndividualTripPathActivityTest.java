/*
 * Checks the walking-path map for one walk. A one-element URA 3 journey is parsed from JSON,
 * wrapped, and turned into intent extras through MapAttributes for element 0. The intent is
 * parcelled and read back before the activity is built, as happens when an activity is started for
 * real. Once the map is ready, the test compares the polyline with the walk's route geometry and
 * the end markers with the address and the stop. It also checks the marker count and that the
 * camera target lies between start and end.
 */
package de.quavatra.realtime.app.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.Ura3GsonResponseParser;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.viewmodel.journey.MapAttributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The walking-path map of a journey's walk, opened as JourneyDetailsFragment opens it from the walk's map row.
 */
@RunWith(RobolectricTestRunner.class)
public class IndividualTripPathActivityTest {

    /** A URA 3 journey as the server sends it: a walk from an address to a stop. */
    private static final String JOURNEY = "{\"type\": \"Journey\", \"uuid\": \"J1\", \"status\": \"OK\", \"mode\": \"Details\","
            + " \"startTimeInUnixEpochMillis\": 1797486653000, \"endTimeInUnixEpochMillis\": 1797486780000, \"elementCount\": 1,"
            + " \"startLocation\": " + address() + ", \"endLocation\": " + stop() + ","
            + " \"elementList\": [{\"type\": \"IndividualTrip\", \"uuid\": \"J1/0\", \"modalType\": \"walk/\","
            + "  \"durationInS\": 127, \"lengthInM\": 158,"
            + "  \"start\": {\"location\": " + address() + ", \"scheduledDepartureInUnixEpochMillis\": 1797486653000},"
            + "  \"end\": {\"location\": " + stop() + ", \"scheduledArrivalInUnixEpochMillis\": 1797486780000,"
            + "   \"scheduledDepartureInUnixEpochMillis\": 1797486780000},"
            + "  \"pathData\": {\"version\": 1.0, \"status\": 0,"
            + "   \"routeGeometry\": [[51.5140, -0.1430], [51.5146, -0.1425], [51.5148, -0.1417]]}}]}";

    @Test
    public void showsTheWalkWithItsStartAndEndOnTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        // The parsed object is cast to Journey and wrapped as the app's model. Index 0 in
        // MapAttributes then picks the walk, which is the journey's only element.
        JourneyWrapper journey = JourneyWrapper.getJourneyWrapperForJourney((Journey) new Ura3GsonResponseParser().parseData(JOURNEY));
        Intent intent = new Intent(app, IndividualTripPathActivity.class);
        intent.putExtras(IndividualTripPathActivity.newIntentExtras(new MapAttributes(app, journey, 0)));
        // Extras cross to the started activity parcelled.
        Parcel parcel = Parcel.obtain();
        // Writing the whole intent to a Parcel and reading it back runs the extras through their
        // Parcelable code, which handing the intent over directly would skip. setDataPosition(0)
        // rewinds the parcel before reading.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        IndividualTripPathActivity activity = Robolectric.buildActivity(IndividualTripPathActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // A one-element array lets the anonymous callback store the map, because a plain local
        // assigned inside it would have to be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map-ready callback is delivered through the main looper, so map[0] stays null until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Walk", activity.getTitle().toString());
        LatLng start = new LatLng(51.5140, -0.1430), end = new LatLng(51.5148, -0.1417);
        // The polyline's points are the three routeGeometry pairs, in order.
        assertEquals(Arrays.asList(start, new LatLng(51.5146, -0.1425), end), map[0].getPolylines().get(0).getPoints());
        Map<String, LatLng> pins = new HashMap<>();
        for (Marker marker : map[0].getMarkers()) {
            pins.put(marker.getTitle(), marker.getPosition());
        }
        // Markers are looked up by title: the address title joins street name and number, and the
        // stop title is its stop point name.
        assertEquals(start, pins.get("Regent Street 200"));
        assertEquals(end, pins.get("Oxford Circus"));
        assertEquals(4, map[0].getMarkers().size()); // with the two direction arrows
        // LatLngBounds takes the south-west corner first. Start lies south and west of end
        // (51.5140 < 51.5148 and -0.1430 < -0.1417), so the box is valid and the camera target
        // must fall inside it.
        assertTrue(new LatLngBounds(start, end).contains(map[0].getCameraPosition().target));
    }

    /**
     * Used for both the journey and its element, so the walk starts where the journey starts.
     */
    private static String address() {
        return "{\"type\": \"Address\", \"streetName\": \"Regent Street\", \"streetNumber\": \"200\", \"latitude\": 51.5140, \"longitude\": -0.1430}";
    }

    private static String stop() {
        return "{\"type\": \"StopPoint\", \"stopPointId\": \"490000101A\", \"stopPointName\": \"Oxford Circus\", \"stopPointIndicator\": \"A\","
                + " \"latitude\": 51.5148, \"longitude\": -0.1417}";
    }
}

package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.Screen;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.ura.response.data.Position;
import de.quavatra.realtime.app.ura.response.data.StopPoint;

/**
 * A journey search result opens the journey details, which refresh the journey once from the
 * URA stand-in; the map of its walk opens the walking path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp", shadows = ShadowThreadedFilter.class)
public class JourneyDetailsActivityTest {

    /**
     * Started before each test on a free port, with the configuration pointed at it.
     */
    @Rule
    public UraTestServer server = new UraTestServer();

    @Test
    public void showsTheChosenResultRefreshedOnceAndItsWalkOnAMap() throws Exception {
        // The stand-in logs each request it answers; the test reads that log.
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes each logged line reach the buffer at once, so the conditions polled
        // below can see it.
        System.setOut(new PrintStream(requests, true));
        try {
            // A search from Oxford Circus (A) to a point beside Trafalgar Square: a bus, then a walk.
            StopPoint start = new StopPoint();
            start.setStopPointId("490000101A");
            start.setStopPointName("Oxford Circus");
            Position destination = new Position();
            destination.setLatitude(51.5089);
            destination.setLongitude(-0.1283);
            JourneySearchPreset preset = new JourneySearchPreset();
            preset.setStart(start);
            preset.setDestination(destination);
            // An ACTION_VIEW intent carrying the preset's extras starts the home screen with that
            // search, and its results land in the journey selection fragment's list.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                    new Intent(Intent.ACTION_VIEW).putExtras(HomeActivity.newIntentExtras(preset))).setup().get();
            RecyclerView results = (RecyclerView) home.findViewById(R.id.fragment_journey_selection)
                    .findViewById(R.id.recyclerView);
            // Results arrive on other threads. idleUntil keeps running the main looper until a
            // journey row is laid out, and fails after 15 seconds.
            UraTestServer.idleUntil(() -> row(results, R.id.journey_type) != null);
            // The date header is read before the tap so the details screen's date can be compared
            // with what the result list showed.
            String date = text(row(results, R.id.subheader_type).findViewById(R.id.headerTextView));
            row(results, R.id.journey_type).performClick();
            idle();

            // Robolectric only records the started intent, so the details activity is built from
            // it by hand.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(JourneyDetailsActivity.class.getName(), opened.getComponent().getClassName());
            JourneyDetailsActivity details = Robolectric.buildActivity(JourneyDetailsActivity.class, opened).setup().get();
            // Waits for the refresh of the chosen journey, whose uuid starts with this prefix. The
            // following idle gives any further update a chance to run before the count.
            UraTestServer.idleUntil(() -> requests.toString().contains("GET /ura/journeyUpdate?uuid=J~s490000101A~15-1-"));
            idle();
            // Splitting on the request text gives one more piece than there are requests, so
            // subtracting one counts them: a log with one such line splits into two pieces, giving
            // 1.
            assertEquals(1, requests.toString().split("GET /ura/journeyUpdate").length - 1);

            assertEquals(home.getString(R.string.details), details.getTitle().toString());
            assertEquals("Oxford Circus", text(details.findViewById(R.id.startLocationTextView)));
            // A destination without a name is shown as its coordinates with five decimals.
            assertEquals("51.50890, -0.12830", text(details.findViewById(R.id.destinationLocationTextView)));
            assertEquals(date, text(details.findViewById(R.id.dateTextView)));
            RecyclerView elements = (RecyclerView) details.findViewById(R.id.fragment_journey_details)
                    .findViewById(R.id.recyclerView);
            // Only laid-out children are listed, so the tall w400dp-h2400dp screen of the class's
            // configuration is what keeps every row in view.
            assertEquals(Arrays.asList("Oxford Circus", "15 Aldwych", "Oxford Circus", "Piccadilly Circus",
                    "Trafalgar Square", "Trafalgar Square", "Walk", "51.50890, -0.12830"), titles(elements));

            // A tap on the walk's map opens the walking path, from Trafalgar Square (E) to the destination.
            GoogleMap[] map = new GoogleMap[1];
            // Screen.find returns the first MapView in the list, which is the walk's map row. The
            // lambda stores the map once it is ready, during the idle.
            Screen.find(elements, MapView.class).getMapAsync(googleMap -> map[0] = googleMap);
            idle();
            // The click is simulated by calling the map's click listener directly with a point
            // near Trafalgar Square.
            map[0].getOnMapClickListener().onMapClick(new LatLng(51.5085, -0.1276));
            Intent path = shadowOf(details).getNextStartedActivity();
            assertEquals(IndividualTripPathActivity.class.getName(), path.getComponent().getClassName());
            IndividualTripPathActivity pathActivity = Robolectric.buildActivity(IndividualTripPathActivity.class, path)
                    .setup().get();
            Screen.find(pathActivity.getWindow().getDecorView(), MapView.class).getMapAsync(googleMap -> map[0] = googleMap);
            idle();
            assertEquals("Walk", pathActivity.getTitle().toString());
            // The path map's polyline has two points: where the walk starts and the destination's
            // coordinates.
            assertEquals(Arrays.asList(new LatLng(51.508, -0.127), new LatLng(51.5089, -0.1283)),
                    map[0].getPolylines().get(0).getPoints());

            // A tap on the walk collapses it: only its map row leaves, the destination stays.
            int walk = titles(elements).indexOf("Walk");
            elements.getChildAt(walk).performClick();
            idle();
            assertEquals(Arrays.asList("Oxford Circus", "15 Aldwych", "Oxford Circus", "Piccadilly Circus",
                    "Trafalgar Square", "Trafalgar Square", "Walk", "51.50890, -0.12830"), titles(elements));
            // With the map row gone, no MapView is left in the list.
            assertEquals(null, Screen.find(elements, MapView.class));
        } finally {
            // Restored even when an assertion fails, so later tests print normally.
            System.setOut(out);
        }
    }

    /** The titles of the journey's rows, top to bottom; a map row has none. */
    private static List<String> titles(RecyclerView elements) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < elements.getChildCount(); i++) {
            View title = elements.getChildAt(i).findViewById(R.id.titleTextView);
            if (title != null) {
                titles.add(text(title));
            }
        }
        return titles;
    }

    /**
     * Returns the first laid-out child whose view holder has the given view type, or null. Rows
     * not yet bound count as absent, which the idleUntil condition relies on.
     */
    private static View row(RecyclerView list, int viewType) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == viewType) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * One idle runs what is already posted to the main looper, but not work still running on other
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

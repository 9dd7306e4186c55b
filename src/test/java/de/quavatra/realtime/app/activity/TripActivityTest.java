/*
 * Opens the stop screen of Trafalgar Square (E), taps the first departure row and builds
 * TripActivity from the recorded intent, then compares the trip's title and stop rows with the
 * tapped departure. The departure's text comes from StopPointActivityTest.departures as "line
 * destination time", and a regex splits it into the parts checked against the trip. Rows in both
 * lists are picked by the views they hold, so headers and other rows are skipped.
 */
package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.Screen;
import de.quavatra.realtime.app.UraTestServer;

/**
 * Follow a trip: a departure tapped on the stop screen opens the trip with its stops and times.
 */
@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {

    @Rule
    public final UraTestServer server = new UraTestServer();

    @Test
    public void tappedDepartureOpensTheTripWithItsStopsAndTimes() throws Exception {
        StopPointActivity stop = Robolectric.buildActivity(StopPointActivity.class,
                StopPointActivityTest.trafalgarSquareE()).setup().get();
        final RecyclerView departures = (RecyclerView) stop.findViewById(R.id.recyclerView);
        UraTestServer.idleUntil(() -> !StopPointActivityTest.departures(departures).isEmpty());
        // Read before the tap so the trip can be compared with the row that opened it.
        String first = StopPointActivityTest.departures(departures).get(0);

        firstDepartureRow(departures).performClick();
        Intent tripIntent = shadowOf(stop).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), tripIntent.getComponent().getClassName());

        TripActivity trip = Robolectric.buildActivity(TripActivity.class, tripIntent).setup().get();
        final RecyclerView stops = (RecyclerView) trip.findViewById(R.id.recyclerView);
        // Two stop rows at least, so the last row checked below is not the tapped stop itself.
        UraTestServer.idleUntil(() -> stops(stops).size() >= 2);

        // The tapped departure, e.g. "Line 8 Holborn 5:50 AM": the trip of that line, calling at this stop at that
        // time and ending at its destination.
        Matcher departure = Pattern.compile("(Line \\S+) (\\S+) (.+)").matcher(first);
        assertTrue(first, departure.matches());
        assertEquals(departure.group(1), trip.getTitle().toString());
        List<String> rows = stops(stops);
        // The tapped stop appears in the trip with the same time text that the departure showed.
        assertTrue(rows.toString(), rows.contains("Trafalgar Square, Stop E towards Aldwych, " + departure.group(3)));
        // The trip ends at the departure's destination, its last row starting with that name.
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith(departure.group(2)));
    }

    private static View firstDepartureRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row holding an arrival time is a departure; the header and message rows have none.
            if (list.getChildAt(i).findViewById(R.id.arrivalTimeTextView) != null) {
                return list.getChildAt(i);
            }
        }
        // Fails the test rather than returning null when no departure row is on screen.
        throw new AssertionError("no departure");
    }

    /** The stop rows of the trip on screen, each as "stop, indicator/towards, time". */
    private static List<String> stops(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only shown rows with a stop name count; each reads e.g. "Trafalgar Square, Stop E
            // towards Aldwych, 5:50 AM".
            if (row.isShown() && row.findViewById(R.id.stopPointNameTextView) != null) {
                rows.add(((TextView) row.findViewById(R.id.stopPointNameTextView)).getText() + ", "
                        + ((TextView) row.findViewById(R.id.towardsTextView)).getText() + ", "
                        + ((TextView) row.findViewById(R.id.arrivalTimeTextView)).getText());
            }
        }
        return rows;
    }
}

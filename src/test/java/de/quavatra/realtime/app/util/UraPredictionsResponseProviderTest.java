/*
 * Drives UraPredictionsResponseProvider against the server of the UraTestServer rule through a
 * recording listener. The provider asks the listener for the query, the sort order and the
 * replacement rule, and reports list changes and failures back to it, and the listener counts
 * these in fields. The first test starts updates, waits for a finish or any failure, stops
 * updates, and checks the sorted predictions and that each was added exactly once and never
 * updated. The second test points the configuration at a port with nothing listening and expects a
 * ConnectException through the unknown-failure callback, with no finish and no predictions.
 */
package de.quavatra.realtime.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The URA 1/2 client layer (UraPredictionsResponseProvider, UraAppClient, UraClient and the loopj
 * connection) against the URA stand-in, driven as the stop departures screen drives it: the
 * listener supplies the query, the order and the replacement rule, and gets the list changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UraPredictionsResponseProviderTest {

    @Rule
    public final UraTestServer server = new UraTestServer();

    /** Stop Trafalgar Square (E) of the stand-in's network: line 15 to Aldwych and line 8 to Holborn call there. */
    private static final String STOP_ID = "490000103E";

    /** Records what the provider reports, as PredictionsFragment/StopPointFragment receive it. */
    private static class Listener implements UraPredictionsResponseProviderListener {
        /**
         * The index of each addPrediction call, in the order the calls arrive.
         */
        final List<Integer> added = new ArrayList<>();
        int updated;
        int finished;
        Exception unknownFailure;
        /**
         * Set by any of the three specific failure callbacks, which the tests do not tell apart.
         */
        boolean otherFailure;

        @Override
        public boolean overridePrediction(UraPredictionResponse current, UraPredictionResponse newOne) {
            // A new record replaces a current one only when both trip id and visit number match,
            // so one trip calling at the stop twice stays two rows.
            return current.getTripId().equals(newOne.getTripId()) && current.getVisitNumber() == newOne.getVisitNumber();
        }

        @Override
        public Comparator<UraPredictionResponse> willSortPredictions() {
            return new Comparator<UraPredictionResponse>() {
                @Override
                public int compare(UraPredictionResponse a, UraPredictionResponse b) {
                    // Long.compare instead of subtracting, since the difference of two long times
                    // cast to int could overflow and flip the sign.
                    return Long.compare(a.getEstimatedTime(), b.getEstimatedTime());
                }
            };
        }

        @Override
        public void addPrediction(int newItemIndex) {
            added.add(newItemIndex);
        }

        @Override
        public void movePrediction(int previousIndex, int newIndex) {
        }

        @Override
        public void removePrediction(int obsoleteItemIndex) {
        }

        @Override
        public void onUpdateItemWithDepartureTime(int itemIndex) {
            updated++;
        }

        @Override
        public void onUpdateData() {
        }

        /** The query StopPointFragment.willPerformQuery builds for one stop. */
        @Override
        public UraQuery willPerformQuery() {
            UraQuery query = new UraQuery();
            // With polling enabled the query is a plain request; the stream flag is set only when
            // polling is off.
            query.setStream(!Configuration.getConfiguration().getServer().getPolling().isEnabled());
            query.setReturnList(Arrays.asList("stoppointindicator", "lineid", "linename", "stoppointtype",
                    "directionid", "destinationtext", "vehicleid", "visitnumber", "tripid", "estimatedtime",
                    "expiretime"));
            // Wrapped in an ArrayList so the query gets a growable list rather than the fixed
            // singleton list.
            query.setStopId(new ArrayList<>(Collections.singletonList(STOP_ID)));
            return query;
        }

        @Override
        public void onReceiveEmptyPredictionList() {
        }

        @Override
        public void onFinishProcessingUraQuery() {
            finished++;
        }

        @Override
        public void onFailWithoutUraServer() {
            otherFailure = true;
        }

        @Override
        public void onFailWithoutInternetConnection() {
            otherFailure = true;
        }

        @Override
        public void onFailGettingResponse() {
            otherFailure = true;
        }

        @Override
        public void onFailWithUnknownException(Exception e) {
            unknownFailure = e;
        }
    }

    @Test
    public void departuresAtAStopComeBackAsSortedPredictions() throws Exception {
        final UraPredictionsResponseProvider provider = new UraPredictionsResponseProvider(RuntimeEnvironment.getApplication());
        final Listener listener = new Listener();
        provider.setListener(listener);
        // Taken before the query starts, so every estimated time from the server comes after it,
        // less the tolerance checked below.
        long before = System.currentTimeMillis();

        provider.startServerUpdates();
        // Waits for the first of a finished query or any failure, so a failing request ends the
        // wait instead of polling on.
        UraTestServer.idleUntil(() -> listener.finished > 0 || listener.unknownFailure != null || listener.otherFailure);
        // Updates are stopped before the list is read and checked.
        provider.stopServerUpdates();

        assertEquals(null, listener.unknownFailure);
        assertFalse(listener.otherFailure);
        List<UraPredictionResponse> predictions = provider.getFilteredPredictions();
        // Both lines of the stop within the stand-in's hour ahead: 6 of line 15 and 5 of line 8 at least.
        assertTrue("predictions: " + predictions.size(), predictions.size() >= 10);
        // Each record arrives once: none is added and then updated by itself.
        assertEquals(predictions.size(), listener.added.size());
        assertEquals(0, listener.updated);
        HashSet<String> lines = new HashSet<>();
        long previous = 0;
        for (UraPredictionResponse prediction : predictions) {
            lines.add(prediction.getLineName() + " to " + prediction.getDestinationText());
            assertTrue(prediction.getEstimatedTime() > before - 60000L);
            // previous starts at 0, so the first row always passes and each later one must not be
            // earlier than the row before.
            assertTrue("in time order", prediction.getEstimatedTime() >= previous);
            assertTrue(prediction.getExpireTime() > prediction.getEstimatedTime());
            assertFalse(prediction.getTripId().isEmpty());
            previous = prediction.getEstimatedTime();
        }
        // Set equality demands both pairs and nothing else, so a third line or destination at the
        // stop fails the test.
        assertEquals(new HashSet<>(Arrays.asList("15 to Aldwych", "8 to Holborn")), lines);
    }

    @Test
    public void unreachableServerReachesTheFailureCallback() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port; try-with-resources closes the socket again, so
        // nothing listens there and a connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Configuration.getConfiguration().getServer().setUrl("localhost:" + closedPort + "/ura");
        final UraPredictionsResponseProvider provider = new UraPredictionsResponseProvider(RuntimeEnvironment.getApplication());
        final Listener listener = new Listener();
        provider.setListener(listener);

        provider.startServerUpdates();
        UraTestServer.idleUntil(() -> listener.finished > 0 || listener.unknownFailure != null || listener.otherFailure);

        // The exception's text is the message, so a different failure shows in the report.
        assertTrue(String.valueOf(listener.unknownFailure), listener.unknownFailure instanceof ConnectException);
        // A failed request never reaches onFinishProcessingUraQuery.
        assertEquals(0, listener.finished);
        assertTrue(provider.getFilteredPredictions().isEmpty());
    }
}

package de.quavatra.realtime.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchErrorCode;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchResults;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchState;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuerySettings;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.util.configuration.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The URA 3 client layer (UraJourneySearchResultsProvider, Ura3AppClient, Ura3Client and the loopj
 * connection) against the URA stand-in, as the journey results screen uses it: a query as the
 * journey search settings build it goes into the provider, and the results model reports the
 * journeys found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UraJourneySearchResultsProviderTest {

    /**
     * JUnit applies this rule around the test, so the server answers while the search runs.
     */
    @Rule
    public final UraTestServer server = new UraTestServer();

    @Test
    public void journeySearchReturnsJourneys() throws Exception {
        JourneySearchResults model = new JourneySearchResults();
        final List<JourneyWrapper> updated = new ArrayList<>();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals, yet it has to hand a value back.
        final JourneySearchErrorCode[] error = {null};
        model.addListener(new JourneySearchResults.OnJourneySearchResultsChangedListener() {
            public void onIdle() { }
            public void onDirty() { }
            public void onClean() { }
            public void onNewSearchStart() { }
            public void onEarlierSearchStart() { }
            public void onLaterSearchStart() { }

            // Each update brings the whole journey list, so the copy is cleared first and holds
            // only the latest set.
            public void onUpdate(List<JourneyWrapper> allJourneys, long timeStampInMillis) {
                updated.clear();
                updated.addAll(allJourneys);
            }

            public void onError(JourneySearchErrorCode reason) {
                error[0] = reason;
            }
        });
        UraJourneySearchResultsProvider provider = new UraJourneySearchResultsProvider(RuntimeEnvironment.getApplication(), model);

        // As JourneySearchSettingsFragment.createJourneyQuery builds it: Oxford Circus (A) to Aldwych (G), leaving now.
        long departure = System.currentTimeMillis();
        Ura3JourneyQuery query = new Ura3JourneyQuery();
        query.setDepartureTime(departure);
        query.setStartStopId("490000101A");
        query.setEndStopId("490000104G");
        query.setBarrierFree(false);
        query.setMaxNumChanges(-1);
        query.setMaxNumResults(Configuration.getConfiguration().getSearch().getMaxNumberOfJourneySearchResults());
        query.setWalkingSpeed(Ura3JourneyQuerySettings.Speed.MEDIUM);
        provider.searchForJourneys(query);
        final JourneySearchResults results = model;
        // Polls until the model is back in IDLE, and that can follow either results or an error,
        // so the assertions below tell the two apart.
        UraTestServer.idleUntil(() -> results.getState() == JourneySearchState.IDLE);

        assertNull(error[0]);
        assertTrue("journeys: " + model.getJourneyCount(), model.getJourneyCount() > 0);
        // Equal sizes show that the last onUpdate carried every journey the model counts.
        assertEquals(model.getJourneyCount(), updated.size());
        for (JourneyWrapper journey : updated) {
            // One minute of slack: with the departure at t, a journey starting at t−30 s passes
            // and one at t−90 s fails.
            assertTrue(journey.getStartTimeInUnixEpochMillis() >= departure - 60000L);
            assertTrue(journey.getEndTimeInUnixEpochMillis() > journey.getStartTimeInUnixEpochMillis());
            // Line 15 runs directly from Oxford Circus (A) to Aldwych (G).
            List<String> lines = new ArrayList<>();
            // Only PublicTransportTrip elements add a line name, so other trip elements such as
            // walks are not in the list.
            for (JourneyTripElement element : journey.getTripElements()) {
                if (element instanceof PublicTransportTrip) {
                    lines.add(((PublicTransportTrip) element).getLineName());
                }
            }
            assertEquals("[15]", lines.toString());
        }
    }
}

package de.quavatra.realtime.app.delegate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.dialog.JourneyDisruptedDialogActivity;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.StopPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Journey disrupted: the stand-in reports a tracked journey on a suspended line as disturbed; the warning
 * offers a new search, which opens the journey page searching from the journey's next step to its destination.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowThreadedFilter.class)
public class JourneyDisruptionPresenterTest {

    /**
     * The span 00:00 to 24:00 covers any time of day at which the test runs.
     */
    @Rule
    public final UraTestServer ura = new UraTestServer(JourneyTracking.networkWith("disruptions",
            "[{lineId: '8', from: '00:00', until: '24:00', text: 'Line 8 is suspended.'}]"));

    @Rule
    public final JourneyTracking tracking = new JourneyTracking();

    @Test
    public void disturbedJourneyIsWarnedOfAndSearchedAgain() throws Exception {
        // Trafalgar Square (E) to Holborn Station (J), each journey ending on line 8; the latest one planned, which
        // has not begun when the warning comes
        List<JourneyWrapper> planned = JourneyTracking.planJourneys("490000103E", "490000105J").getResultList();
        // The last planned journey has not begun when the warning comes, so its next step is still
        // its start.
        JourneyWrapper journey = planned.get(planned.size() - 1);
        Intent track = new Intent(RuntimeEnvironment.getApplication(), JourneyDetailsActivity.class)
                .putExtras(JourneyDetailsActivity.newIntentExtras(journey, true));
        Robolectric.buildActivity(JourneyDetailsActivity.class, track).setup();

        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the intent queued for getNextStartedActivity below.
        UraTestServer.idleUntil(() -> app.peekNextStartedActivity() != null && app.peekNextStartedActivity()
                .getComponent().getClassName().equals(JourneyDisruptedDialogActivity.class.getName()));
        // Once the warning is started, the disturbed journey is no longer among the bookmarks.
        assertFalse(BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid()));
        Robolectric.buildActivity(JourneyDisruptedDialogActivity.class, app.getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.journey_disturbed_title), shown.getTitle());
        assertTrue(shown.getMessage().toString(), shown.getMessage().toString().contains("Trafalgar Square"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the button's start of the search screen before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = app.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Takes the first key the extras' keySet yields, so the preset must be that extra; with a
        // single extra this always holds.
        JourneySearchPreset preset = (JourneySearchPreset) search.getExtras().get(search.getExtras().keySet().iterator().next());
        // Because the journey has not begun, the preset runs from its start, 490000103E, to its
        // destination, 490000105J.
        assertEquals("490000103E", ((StopPoint) preset.getStart()).getStopPointId());
        assertEquals("490000105J", ((StopPoint) preset.getDestination()).getStopPointId());
        // The phone knows where it is (at Oxford Circus), which a fresh journey page preselects as the start; the
        // preset's start stands.
        UraTestServer.placeDevice(51.5148, -0.1418);
        // The search intent carries ACTION_VIEW and the preset into the fresh journey page.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, search).setup().get();
        // Journey rows showing means the preset's search has been answered before the fields are
        // read.
        UraTestServer.idleUntil(() -> JourneyTracking.journeyRows((RecyclerView) home.findViewById(R.id.recyclerView)) > 0);
        // The preset's start, although the device location set above lies at Oxford Circus.
        assertEquals("Trafalgar Square", ((TextView) home.findViewById(R.id.startTextView)).getText().toString());
        assertEquals("Holborn Station", ((TextView) home.findViewById(R.id.destinationTextView)).getText().toString());
    }
}

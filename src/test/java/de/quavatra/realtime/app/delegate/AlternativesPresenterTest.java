/*
 * Follows the alternatives of a tracked journey through their screens. pref_check_for_alternatives
 * is switched on, the last planned journey is tracked from JourneyDetailsActivity, and the looper
 * is moved on until AlternativeJourneysDialogActivity is started with the journeys it offers. The
 * offer's dialog is opened twice from the same intent. Its positive button leads to
 * JourneyAlternativesSelectionActivity, whose list must show as many journey rows as were offered.
 * Its neutral button leads back to JourneyDetailsActivity, after which the bookmarks hold only the
 * first offered journey.
 */
package de.quavatra.realtime.app.delegate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.JourneyAlternativesSelectionActivity;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.dialog.AlternativeJourneysDialogActivity;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alternatives for a tracked journey: with the setting on, the app looks for journeys that arrive earlier
 * than the tracked one, offers them, lists them on the selection screen, and the one chosen replaces the tracked
 * journey.
 */
@RunWith(RobolectricTestRunner.class)
public class AlternativesPresenterTest {

    @Rule
    public final UraTestServer ura = new UraTestServer();

    @Rule
    public final JourneyTracking tracking = new JourneyTracking();

    @Test
    public void earlierJourneysAreOfferedAndOneReplacesTheTrackedJourney() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the setting is in place before the details screen starts
        // tracking.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_check_for_alternatives", true).commit();
        // Oxford Circus (A) to Aldwych (G), the latest of the journeys planned: the earlier ones arrive earlier
        List<JourneyWrapper> planned = JourneyTracking.planJourneys("490000101A", "490000104G").getResultList();
        // The last journey is chosen so that earlier-arriving ones exist to be offered.
        JourneyWrapper tracked = planned.get(planned.size() - 1);
        Robolectric.buildActivity(JourneyDetailsActivity.class, new Intent(context, JourneyDetailsActivity.class)
                .putExtras(JourneyDetailsActivity.newIntentExtras(tracked, true))).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the first look for alternatives is due
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the intent queued, so getNextStartedActivity below returns the same offer.
        UraTestServer.idleUntil(() -> app.peekNextStartedActivity() != null && app.peekNextStartedActivity()
                .getComponent().getClassName().equals(AlternativeJourneysDialogActivity.class.getName()));
        Intent offer = app.getNextStartedActivity();

        // The offered journeys travel in the intent as a serializable JourneyWrapperResults under
        // ALTERNATIVE_JOURNEYS_KEY.
        List<JourneyWrapper> offered = ((JourneyWrapperResults) offer.getSerializableExtra(
                AlternativeJourneysDialogActivity.ALTERNATIVE_JOURNEYS_KEY)).getResultList();
        assertFalse(offered.isEmpty());

        Robolectric.buildActivity(AlternativeJourneysDialogActivity.class, offer).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.journey_alternatives_notification_title), shadowOf(dialog).getTitle());
        // The message must name the start stop of the tracked journey.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Oxford Circus"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns, so this is the one the positive
        // button started.
        Intent selection = app.getNextStartedActivity();
        assertEquals(JourneyAlternativesSelectionActivity.class.getName(), selection.getComponent().getClassName());
        JourneyAlternativesSelectionActivity list =
                Robolectric.buildActivity(JourneyAlternativesSelectionActivity.class, selection).setup().get();
        // The selection screen must list exactly as many journey rows as the offer carried.
        assertEquals(offered.size(), JourneyTracking.journeyRows((RecyclerView) list.findViewById(R.id.recyclerView)));

        // the same offer taken with its other button: the first alternative replaces the tracked journey
        Robolectric.buildActivity(AlternativeJourneysDialogActivity.class, offer).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button's intent, which leads back to the details screen.
        Intent chosen = app.getNextStartedActivity();
        assertEquals(JourneyDetailsActivity.class.getName(), chosen.getComponent().getClassName());
        Robolectric.buildActivity(JourneyDetailsActivity.class, chosen).setup();
        // Setting up the details screen with the chosen journey must leave one bookmarked journey,
        // the first offered, so the tracked one no longer counts.
        assertEquals(1, BookmarksManager.getManager().getJourneys().size());
        assertEquals(offered.get(0).getUuid(), BookmarksManager.getManager().getJourneys().get(0).getUuid());
    }
}

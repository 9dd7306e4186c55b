/*
 * Follows one tracked journey from search to cancellation. System.out is redirected into a buffer
 * while the test runs, and count() reads poll requests from it. HomeActivity opens with a start
 * and destination preset and lists the results. track() opens a result's details with the tracking
 * flag set. The test then checks the bookmark, the bound service, a new poll after two minutes and
 * the instruction notification. Tracking an overlapping second journey must raise the conflict
 * dialog, and declining it keeps only the first. The notification's cancel action ends the
 * tracking. The original System.out is restored in finally even when an assertion fails.
 */
package de.quavatra.realtime.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.dialog.JourneyBookmarkConflictReceiverDialogActivity;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.ura.response.data.StopPoint;

/**
 * Track a journey found on the journey page, against the URA stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp", shadows = ShadowThreadedFilter.class)
public class JourneyUpdateServiceTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    @Rule
    public JourneyTracking tracking = new JourneyTracking();

    @Test
    public void tracksTheChosenJourneyWithLiveUpdatesAndInstructionsUntilCancelledFromTheNotification() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The stand-in logs each request it answers; the test reads that log.
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        // The original stream is kept so finally can restore it; otherwise all later output in the
        // JVM would go into the buffer.
        PrintStream out = System.out;
        // autoflush makes each println reach the buffer at once, so count() sees it.
        System.setOut(new PrintStream(requests, true));
        try {
            // Oxford Circus (A) to Aldwych (G): an 11-minute ride every 10 minutes, so one journey
            // overlaps the next.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW)
                    .putExtras(HomeActivity.newIntentExtras(preset("490000101A", "Oxford Circus", "490000104G", "Aldwych"))))
                    .setup().get();
            // The result list is found inside the journey selection fragment's view.
            RecyclerView results = (RecyclerView) home.findViewById(R.id.fragment_journey_selection)
                    .findViewById(R.id.recyclerView);
            // At least three journey rows are needed, because indexes 1 and 2 are used below.
            UraTestServer.idleUntil(() -> journeyRows(results).size() > 2);

            // The result's select action (hidden in this build) opens the details tracking the journey;
            // the second result leaves in ten minutes or more, well before its start.
            JourneyDetailsActivity first = track(home, journeyRows(results).get(1));
            // The details screen's title changes to "Tracked journey" while it is tracking.
            assertEquals("Tracked journey", first.getTitle().toString());
            assertEquals("Journey added to bookmarks", ShadowToast.getTextOfLatestToast());
            assertEquals(1, BookmarksManager.getManager().getJourneys().size());
            // One bound connection: the details screen bound to the tracking service.
            assertEquals(1, shadowOf(application).getBoundServiceConnections().size());

            // The service polls the stand-in for updates of the journey and hands them on.
            int polled = count(requests, "GET /ura/journeyUpdate");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            UraTestServer.idleUntil(() -> count(requests, "GET /ura/journeyUpdate") > polled);

            // The next instruction is posted as a notification with a cancel action.
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification title is set asynchronously, so the test polls for its prefix.
            UraTestServer.idleUntil(() -> title(notifications).startsWith("Start your journey in "));
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("From Oxford Circus (A) to Aldwych", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // Tracking the next journey too brings the conflict dialog; the new one is dropped.
            JourneyDetailsActivity second = track(home, journeyRows(results).get(2));
            // The conflict dialog is started through the application, not the home activity, so it
            // is read from the application's shadow.
            Intent conflict = shadowOf(application).getNextStartedActivity();
            assertEquals(JourneyBookmarkConflictReceiverDialogActivity.class.getName(), conflict.getComponent().getClassName());
            ActivityController<JourneyBookmarkConflictReceiverDialogActivity> conflictDialog =
                    Robolectric.buildActivity(JourneyBookmarkConflictReceiverDialogActivity.class, conflict).setup();
            // Turning the device shows the dialog again and decides nothing.
            conflictDialog.recreate();
            // Both journeys stay stored while the dialog is undecided.
            assertEquals(2, BookmarksManager.getManager().getJourneys().size());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Overlapping journeys", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("Oxford Circus \u2192 Aldwych"));
            // The negative button drops the new journey: the count returns to 1, and the second
            // screen keeps its untracked title.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(1, BookmarksManager.getManager().getJourneys().size());
            assertEquals("Journey details", second.getTitle().toString());
            assertEquals("Tracked journey", first.getTitle().toString());

            // The notification's cancel action ends the tracking.
            notification.actions[0].actionIntent.send();
            // Idling runs the work posted by the cancel action.
            idle();
            assertTrue(BookmarksManager.getManager().getJourneys().isEmpty());
            assertEquals("Journey details", first.getTitle().toString());
            // Ends when the notification is gone and the service connection has been unbound once.
            UraTestServer.idleUntil(() -> shadowOf(notifications).getAllNotifications().isEmpty()
                    && shadowOf(application).getUnboundServiceConnections().size() == 1);
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Builds a preset from just the ids and names of the two stops.
     */
    private static JourneySearchPreset preset(String startId, String startName, String destinationId, String destinationName) {
        StopPoint start = new StopPoint();
        start.setStopPointId(startId);
        start.setStopPointName(startName);
        StopPoint destination = new StopPoint();
        destination.setStopPointId(destinationId);
        destination.setStopPointName(destinationName);
        JourneySearchPreset preset = new JourneySearchPreset();
        preset.setStart(start);
        preset.setDestination(destination);
        return preset;
    }

    /** Opens the details of a result as its select action does: with the tracking flag set. */
    private static JourneyDetailsActivity track(HomeActivity home, View result) {
        // The click records the details intent instead of launching it.
        result.performClick();
        idle();
        Intent details = shadowOf(home).getNextStartedActivity();
        // Adds the flag that the result's select action would set, then builds the activity from
        // that intent.
        details.putExtra(JourneyDetailsActivity.EXTRA_KEY_START_TRACKING, true);
        JourneyDetailsActivity activity = Robolectric.buildActivity(JourneyDetailsActivity.class, details).setup().get();
        idle();
        return activity;
    }

    private static List<View> journeyRows(RecyclerView list) {
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == R.id.journey_type) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Returns "" when nothing is posted or no title is set, so the polling condition can call
     * startsWith before the notification exists.
     */
    private static String title(NotificationManager notifications) {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        CharSequence title = posted.isEmpty() ? null : posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE);
        return title == null ? "" : title.toString();
    }

    /**
     * A limit of -1 keeps trailing empty strings, so the number of pieces minus one is the number
     * of matches; for example, "aXbX" split on "X" gives ["a","b",""], which counts 2.
     */
    private static int count(ByteArrayOutputStream log, String request) {
        return log.toString().split(request, -1).length - 1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

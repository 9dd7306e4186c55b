/*
 * Exercises StopPointActivity against the URA test server rule: departures and the stop's message
 * in countdown form, a retry after a refused connection, bookmarking from the toolbar menu as seen
 * on the home screen's bookmarks page, and narrowing the departures through FilterActivity. Each
 * test builds the stop screen from trafalgarSquareE() and waits with UraTestServer.idleUntil until
 * network results reach the RecyclerView, then reads rows through departures(), which the trip and
 * map tests reuse too. Configuration is a shared object, so the time format is reset after every
 * test.
 */
package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.Screen;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.fragment.BookmarksFragmentTest;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;
import uraserver.UraServer;

/**
 * The stop screen, opened as the stop lists open it (near me, bookmarks, map): departures at a stop;
 * bookmark or unbookmark the stop; filter its departures.
 */
@RunWith(RobolectricTestRunner.class)
public class StopPointActivityTest {

    @Rule
    public final UraTestServer server = new UraTestServer();

    @After
    public void restoreTimeFormat() {
        // The countdown test switches the shared configuration to COUNTDOWN; putting TOD back
        // keeps later tests from inheriting it.
        Configuration.getConfiguration().getAppearance().setTimeFormat(AppearanceConfig.TimeFormat.TOD);
    }

    /** Trafalgar Square (E): line 15 to Aldwych and line 8 to Holborn call here; the stand-in has a message for it. */
    static Intent trafalgarSquareE() {
        // Other tests build their stop screens from this intent, so Trafalgar Square, the towards
        // text Aldwych and the letter E show up in their checks as well.
        return new Intent(RuntimeEnvironment.getApplication(), StopPointActivity.class)
                .putExtras(StopPointActivity.newIntentExtras("490000103E", "Trafalgar Square", "STBC",
                        "Aldwych", "E"));
    }

    @Test
    public void listsLiveDeparturesWithCountdownAndTheStopsMessage() throws Exception {
        // The settings page's "relative times" choice.
        Configuration.getConfiguration().getAppearance().setTimeFormat(AppearanceConfig.TimeFormat.COUNTDOWN);
        StopPointActivity activity = Robolectric.buildActivity(StopPointActivity.class, trafalgarSquareE()).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);

        // allMatch on an empty list is true, so waiting for rows first keeps the checks below from
        // passing with nothing on screen.
        UraTestServer.idleUntil(() -> departures(list).size() >= 2);

        String message = "Buses at this stop may be delayed by an event on Trafalgar Square.";
        List<String> texts = Screen.texts(list);
        assertTrue(texts.toString(), texts.contains("Trafalgar Square (E)"));
        assertTrue(texts.toString(), texts.contains(message));
        List<String> departures = departures(list);
        // Only some row must be in countdown form ("due" or "N min"); rows further out may show
        // another form, hence anyMatch.
        assertTrue(departures.toString(), departures.stream().anyMatch(d -> d.matches("Line 15 Aldwych (due|\\d+ min)")));
        // Whatever their times, every row belongs to one of the two lines calling here.
        assertTrue(departures.toString(), departures.stream().allMatch(
                d -> d.matches("Line 15 Aldwych .+|Line 8 Holborn .+")));

        // The message line opens the notice.
        ((View) list.findViewById(R.id.messageTextView).getParent()).performClick();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void showsRetryFooterWhenTheServerRefusesRetryFetchesTheDeparturesAndReturningBringsTheMessage() throws Exception {
        int port;
        // Binding port 0 gets a free port; closing the socket right away leaves nothing listening
        // there, so the app's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Points the app at that empty port before the stop screen starts its first fetch.
        Configuration.getConfiguration().getServer().setUrl("localhost:" + port + "/ura");
        ActivityController<StopPointActivity> stop =
                Robolectric.buildActivity(StopPointActivity.class, trafalgarSquareE()).setup();
        StopPointActivity activity = stop.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // A refused connection is reported as an unknown connection error.
        final String failed = activity.getString(R.string.unknown_connection_error_message);

        // The failure shows as text inside the list, so the wait polls the list's texts rather
        // than a dialog or toast.
        UraTestServer.idleUntil(() -> Screen.texts(list).contains(failed));
        View retry = list.findViewById(R.id.retryButton);
        assertTrue(retry.isShown());
        assertTrue(departures(list).isEmpty());

        // The server is back at that address.
        UraServer back = UraServer.start(port, new File("stubs/ura-server/network.json"));
        // The finally block stops the server even when an assertion fails, so the port is not left
        // bound for later tests.
        try {
            // Retry fetches again from the unchanged URL, which now answers.
            retry.performClick();
            UraTestServer.idleUntil(() -> !departures(list).isEmpty());
            // The error row is gone once departures are shown.
            assertFalse(Screen.texts(list).contains(failed));

            // The stop's message, which the failure left out, comes when the user returns to the screen.
            stop.pause().stop().restart().resume();
            UraTestServer.idleUntil(() -> Screen.texts(list)
                    .contains("Buses at this stop may be delayed by an event on Trafalgar Square."));
        } finally {
            back.stop();
        }
    }

    @Test
    public void bookmarksAndUnbookmarksTheStopFromTheMenu() throws Exception {
        UraTestServer.updateStopData();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The same ListView is read after home is restarted, since the controller keeps the same
        // activity and its views.
        final ListView bookmarks = BookmarksFragmentTest.page(home.get());
        assertFalse(Screen.texts(bookmarks).contains("Trafalgar Square (E)"));
        // Home is paused and stopped as it would be behind the stop screen; resuming it later is
        // what brings the list up to date.
        home.pause().stop();

        ActivityController<StopPointActivity> stop =
                Robolectric.buildActivity(StopPointActivity.class, trafalgarSquareE()).setup();
        Menu menu = ((Toolbar) stop.get().findViewById(R.id.toolbar_shadow)).getMenu();
        // Before bookmarking only the add item is visible; the two items swap after each action.
        assertTrue(menu.findItem(R.id.menu_add_to_bookmarks).isVisible());
        assertFalse(menu.findItem(R.id.menu_remove_from_bookmarks).isVisible());

        menu.performIdentifierAction(R.id.menu_add_to_bookmarks, 0);
        // The toast uses the stop name without its letter.
        assertEquals("Trafalgar Square added to bookmarks", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.findItem(R.id.menu_add_to_bookmarks).isVisible());
        assertTrue(menu.findItem(R.id.menu_remove_from_bookmarks).isVisible());
        stop.pause().stop();

        home.restart().resume();
        UraTestServer.idleUntil(() -> Screen.texts(bookmarks).contains("Trafalgar Square (E)"));
        // The bookmark row carries the towards text Aldwych besides the name.
        assertTrue(Screen.texts(bookmarks).contains("Aldwych"));
        home.pause().stop();

        // The stop controller keeps its activity, so the menu fetched earlier is still its toolbar
        // menu.
        stop.restart().resume();
        menu.performIdentifierAction(R.id.menu_remove_from_bookmarks, 0);
        assertEquals("Trafalgar Square removed from bookmarks", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(R.id.menu_add_to_bookmarks).isVisible());
        stop.pause().stop();

        home.restart().resume();
        UraTestServer.idleUntil(() -> !Screen.texts(bookmarks).contains("Trafalgar Square (E)"));
    }

    /**
     * The tall qualifier lets the list views lay out every row at once; RecyclerView and ListView
     * only create children for rows that fit, and the checks count children.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void filterOfTheStopsLinesNarrowsTheDepartures() throws Exception {
        ActivityController<StopPointActivity> stop =
                Robolectric.buildActivity(StopPointActivity.class, trafalgarSquareE()).setup();
        final RecyclerView list = (RecyclerView) stop.get().findViewById(R.id.recyclerView);
        UraTestServer.idleUntil(() -> departures(list).stream().anyMatch(d -> d.startsWith("Line 8 Holborn"))
                && departures(list).stream().anyMatch(d -> d.startsWith("Line 15 Aldwych")));
        Menu menu = ((Toolbar) stop.get().findViewById(R.id.toolbar_shadow)).getMenu();

        menu.performIdentifierAction(R.id.menu_filter_enable, 0);
        // Started for result; this intent is needed again to hand the result back.
        Intent filterIntent = shadowOf(stop.get()).getNextStartedActivityForResult().intent;
        assertEquals(FilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
        ListView lines = (ListView) filter.findViewById(android.R.id.list);
        // Lets the filter list lay out its rows before getChildCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            // Joins a row's texts with spaces, e.g. "8" and "Holborn" give "8 Holborn"; trim drops
            // the trailing space an empty text would leave.
            rows.add(String.join(" ", Screen.texts(lines.getChildAt(i))).trim());
        }
        assertEquals(Arrays.asList("8 Holborn", "15 Aldwych"), rows);

        // Line 8 to Holborn off, then apply.
        lines.performItemClick(lines.getChildAt(0), 0, 0);
        // Applying finishes the filter with its result, which Robolectric does not deliver, so
        // receiveResult passes code and intent to the stop screen.
        filter.findViewById(R.id.applyFilterButton).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(stop.get()).receiveResult(filterIntent, shadowOf(filter).getResultCode(),
                shadowOf(filter).getResultIntent());

        UraTestServer.idleUntil(() -> departures(list).stream().noneMatch(d -> d.startsWith("Line 8")));
        // noneMatch and allMatch both hold on an empty list, so the list must also be non-empty.
        assertFalse(departures(list).isEmpty());
        assertTrue(departures(list).toString(),
                departures(list).stream().allMatch(d -> d.startsWith("Line 15 Aldwych")));
        // With a filter in force the menu offers turning it off.
        assertTrue(menu.findItem(R.id.menu_filter_disable).isVisible());
    }

    /** The departure rows on screen, each as "line destination time". */
    static List<String> departures(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown() && row.findViewById(R.id.arrivalTimeTextView) != null) {
                rows.add(((ImageView) row.findViewById(R.id.avatarImageView)).getContentDescription() + " "
                        + ((TextView) row.findViewById(R.id.destinationTextView)).getText() + " "
                        + ((TextView) row.findViewById(R.id.arrivalTimeTextView)).getText());
            }
        }
        return rows;
    }
}

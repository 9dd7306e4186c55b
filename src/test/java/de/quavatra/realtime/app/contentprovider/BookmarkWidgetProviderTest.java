/*
 * Drives the bookmark widget under Robolectric. Two stops sharing one name are bookmarked, widget
 * id 7 is bound to BookmarkWidgetProvider, and an APPWIDGET_UPDATE is sent to it. The alarm the
 * provider schedules is fired by hand, and runUpdateService runs the BookmarkWidgetUpdateService
 * that it starts. rows() then reads the list as a launcher would, through WidgetService's factory.
 * The test checks row order, status text, a second round from the refresh button and the intent of
 * the settings button, idling the main looper after each click so its PendingIntent is delivered
 * before anything is read.
 */
package de.quavatra.realtime.app.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.SettingsActivity;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.service.BookmarkWidgetUpdateService;
import de.quavatra.realtime.app.service.WidgetService;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;

/**
 * The home-screen widget: the system's APPWIDGET_UPDATE fills the rows of the bookmarked stops with their
 * departures from the URA stand-in; the refresh button fetches them again; the gear opens the settings, in a new
 * task as a start from outside an activity needs.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkWidgetProviderTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    /** The app's singletons afresh, so the bookmarks are this test's. */
    @Rule
    public JourneyTracking singletons = new JourneyTracking();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetShowsDeparturesOfBookmarkedStopsRefreshesAndOpensSettings() throws Exception {
        // bookmarking a stop also selects it for the widget; the two sides of the road share a name
        BookmarksManager.getManager().addStopPoint(stop("490000102C", "Piccadilly Circus"));
        // With both names equal, the checks below can tell the two groups apart only by position
        // and by the stop letter, (C) or (D), in each departure row.
        BookmarksManager.getManager().addStopPoint(stop("490000102D", "Piccadilly Circus"));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, BookmarkWidgetProvider.class);
        // The id 7 bound here must match the EXTRA_APPWIDGET_IDS sent, the EXTRA_APPWIDGET_ID
        // given to WidgetService and each getViewFor call.
        shadowOf(widgets).bindAppWidgetId(7, provider);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        // Runs the broadcast through the provider before the alarm it schedules is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // the provider's repeating alarm is due at once and starts the update service
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the alarm's PendingIntent directly needs no clock advance; send() queues the
        // service start that runUpdateService then takes.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        runUpdateService();
        // More than two rows means at least one departure beside the two stop headers.
        UraTestServer.idleUntil(() -> rows().size() > 2);
        List<String> rows = rows();
        // Example: rows [Piccadilly Circus, 15 Aldwych (C) 2 min, Piccadilly Circus, 15 Oxford
        // Circus (D) 5 min] give second = 2. Row 0 must be a header, second > 1 needs at least one
        // (C) departure, rows 1 to second-1 must match the (C) pattern and every row after second
        // the (D) pattern.
        int second = rows.lastIndexOf("Piccadilly Circus");
        assertTrue(rows.toString(), rows.get(0).equals("Piccadilly Circus") && second > 1);
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.toString(), i == second || rows.get(i).matches(
                    i < second ? "15 Aldwych \\(C\\) \\d.+" : "15 Oxford Circus \\(D\\) \\d.+"));
        }
        // The widget's current view; its status reads "Last update…" once the update service's
        // round has finished.
        View widget = shadowOf(widgets).getViewFor(7);
        assertTrue(text(widget, R.id.statusTextView).startsWith("Last update"));

        // The click's PendingIntent is delivered by idling, and the service it starts is run;
        // straight after that the status must read "Updating…" and only later return to "Last
        // update".
        widget.findViewById(R.id.refreshImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runUpdateService();
        assertEquals("Updating…", text(shadowOf(widgets).getViewFor(7), R.id.statusTextView));
        UraTestServer.idleUntil(() -> text(shadowOf(widgets).getViewFor(7), R.id.statusTextView).startsWith("Last update"));

        // The view is fetched anew after the refresh rather than reusing the one from before it.
        shadowOf(widgets).getViewFor(7).findViewById(R.id.settingsImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Tested as a bit so that other flags on the intent do not matter.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Robolectric records started services without running them, so this takes the next queued
     * start, checks its target and runs it with create() and startCommand (flags 0, start id 1).
     */
    private void runUpdateService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BookmarkWidgetUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BookmarkWidgetUpdateService.class, started).create().startCommand(0, 1);
    }

    /** The rows the widget's list shows, as the launcher gets them from WidgetService: "icon primary secondary". */
    private List<String> rows() {
        // The same id the widget was bound with, so the factory reads this widget's data.
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetService service = Robolectric.buildService(WidgetService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // Called first, as a launcher does, so getCount and getViewAt see loaded data.
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates the RemoteViews into a real view whose text views can be read.
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.iconTextView, R.id.primaryTextView, R.id.secondaryTextView}) {
                // Hidden views are skipped, so a header row yields only its name, e.g. "Piccadilly
                // Circus", as the assert on row 0 expects.
                if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? " " : "").append(text(row, id));
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Only the stop id and name are set; every other field of the response keeps its default.
     */
    private static UraStopInformationResponse stop(String id, String name) {
        UraStopInformationResponse stop = new UraStopInformationResponse();
        stop.setStopId(id);
        stop.setStopPointName(name);
        return stop;
    }
}

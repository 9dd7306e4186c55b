package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;

/**
 * Job 10, location search: a name typed into the system search (home declares this activity its
 * searchable) lists the matching stops, and is offered again among the suggestions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchActivityTest {

    @Rule
    public UraTestServer uraServer = new UraTestServer();

    @Test
    public void typedNameFindsTheStopsAndIsKeptAsRecentQuery() throws Exception {
        UraTestServer.updateStopData();
        Intent search = new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, "Oxford");
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();

        assertEquals("Search: Oxford", activity.getTitle().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Oxford Circus (B) | towards Oxford Street",
                "Oxford Circus (A) | towards Piccadilly Circus"), rows(list));

        // The suggestions for a new typed text, queried as the search box does (the text as the
        // selection argument, off the main thread): the recent query first, then the stops.
        final Uri suggestions = Uri.parse("content://" + "de.quavatra.realtime.app.london.SearchSuggestion/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
        FutureTask<List<String>> query = new FutureTask<>(() -> {
            List<String> texts = new ArrayList<>();
            try (Cursor cursor = activity.getContentResolver().query(suggestions, null, " ?", new String[] {"Ox"}, null)) {
                while (cursor.moveToNext()) {
                    texts.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                }
            }
            return texts;
        });
        HandlerThread filterThread = new HandlerThread("Filter");
        filterThread.start();
        new Handler(filterThread.getLooper()).post(query);
        UraTestServer.idleUntil(query::isDone);
        filterThread.quit();
        assertEquals(Arrays.asList("Oxford", "Oxford Circus (A)", "Oxford Circus (B)"), query.get());

        // A tapped result goes back to the caller.
        list.getChildAt(1).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getStringExtra(SearchActivity.LOCATION_KEY).contains("490000101A"));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.subtitleTextView)).getText());
        }
        return rows;
    }
}

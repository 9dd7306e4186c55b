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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;

/**
 * Location search: a name typed into the system search of the home screen (its menu's Search item opens it)
 * lists the matching stops and is offered again among the suggestions; the result tapped, or a suggestion, becomes
 * the destination on the journey page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowThreadedFilter.class)
public class SearchActivityTest {

    @Rule
    public UraTestServer uraServer = new UraTestServer();

    @Test
    public void typedNameFindsTheStopsForTheJourneyAndIsKeptAsRecentQuery() throws Exception {
        UraTestServer.updateStopData();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_search));

        // The system search hands the typed text to the home screen, which has SearchActivity find the locations.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName())
                .putExtra(SearchManager.QUERY, "Oxford");
        assertEquals(HomeActivity.class.getName(),
                home.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        controller.newIntent(search);
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, forResult.intent).setup().get();

        assertEquals("Search: Oxford", activity.getTitle().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Oxford Circus (B) | towards Oxford Street",
                "Oxford Circus (A) | towards Piccadilly Circus"), rows(list));

        // The suggestions for a new typed text, queried as the search box does (the text as the
        // selection argument, off the main thread): the recent query first, then the stops.
        final Uri suggestions = Uri.parse("content://" + "de.quavatra.realtime.app.london.SearchSuggestion/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
        final List<String> data = new ArrayList<>();
        FutureTask<List<String>> query = new FutureTask<>(() -> {
            List<String> texts = new ArrayList<>();
            try (Cursor cursor = activity.getContentResolver().query(suggestions, null, " ?", new String[] {"Ox"}, null)) {
                while (cursor.moveToNext()) {
                    texts.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                    int dataColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                    if (dataColumn >= 0) { // a stop's row; the recent query's has no data
                        data.add(cursor.getString(dataColumn));
                    }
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

        // A tapped result goes back to the home screen, whose journey page takes it as the destination.
        list.getChildAt(1).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(home).receiveResult(forResult.intent, shadow.getResultCode(), shadow.getResultIntent());
        TextView destination = (TextView) home.findViewById(R.id.destinationTextView);
        UraTestServer.idleUntil(() -> "Oxford Circus".equals(destination.getText().toString()));

        // A tapped suggestion (its action and data as the system search sends them) does the same.
        destination.setText("");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(1))));
        UraTestServer.idleUntil(() -> "Oxford Circus".equals(destination.getText().toString()));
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

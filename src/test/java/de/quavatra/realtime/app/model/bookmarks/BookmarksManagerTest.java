/*
 * Checks BookmarksManager's stop bookmarks through three views of the same change: the in-memory
 * list, the listener callbacks and the stop_points table, read with raw SQL. The manager is a
 * shared singleton that may already hold stops, so every expected index is offset by the count
 * taken at the start. The test removes the two stops it added, so the list ends at its starting
 * size.
 */
package de.quavatra.realtime.app.model.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stop bookmarks in the BookmarksManager the application sets up: a stop is stored, the listeners
 * hear of it, it is listed, and removing it takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookmarksManagerTest {

    @Test
    public void stopBookmarkIsStoredListedAndRemoved() {
        // A process-wide singleton, so its state can outlive a single test; hence the counts
        // relative to before.
        BookmarksManager manager = BookmarksManager.getManager();
        final List<String> events = new ArrayList<>();
        // The adapter lets the test override only the add and remove callbacks, which are logged
        // as "added|removed index id".
        manager.addListener(new BookmarksManagerListenerAdapter() {
            @Override
            public void onStopPointAdded(int index, UraStopInformationResponse stop) {
                events.add("added " + index + " " + stop.getStopId());
            }

            @Override
            public void onStopPointRemoved(int index, UraStopInformationResponse stop) {
                events.add("removed " + index + " " + stop.getStopId());
            }
        });
        // New stops are expected at before and before + 1.
        int before = manager.getStopPoints().size();

        manager.addStopPoint(stop("490000101A", "Oxford Circus", "A"));
        manager.addStopPoint(stop("490000103E", "Trafalgar Square", "E"));

        assertTrue(manager.isStopPointBookmarked("490000101A"));
        assertEquals("490000103E", manager.getStopPoints().get(before + 1).getStopId());
        // With before = 0 this expects "[0 490000101A, 1 490000103E]": the table's idx column
        // matches the list position.
        assertEquals("[" + before + " 490000101A, " + (before + 1) + " 490000103E]", storedRows(manager));

        // Removing the first one moves the second into its place, in the list and in the table.
        manager.removeStopPoint("490000101A");

        assertFalse(manager.isStopPointBookmarked("490000101A"));
        // The later stop moves down into the freed index.
        assertEquals("490000103E", manager.getStopPoints().get(before).getStopId());
        assertEquals("[" + before + " 490000103E]", storedRows(manager));
        // Exactly three events in call order; the removal reports the index the stop held before
        // it was removed.
        assertEquals("[added " + before + " 490000101A, added " + (before + 1) + " 490000103E, removed " + before
                + " 490000101A]", events.toString());

        manager.removeStopPoint("490000103E");
        assertEquals(before, manager.getStopPoints().size());
    }

    /**
     * Builds a response carrying only the fields these bookmark operations need.
     */
    private static UraStopInformationResponse stop(String id, String name, String indicator) {
        UraStopInformationResponse stop = new UraStopInformationResponse();
        stop.setStopId(id);
        stop.setStopPointName(name);
        stop.setStopPointIndicator(indicator);
        stop.setStopPointType("STBC");
        return stop;
    }

    /** The stop bookmark rows of the manager's database, as "index stop id", in index order. */
    private static String storedRows(BookmarksManager manager) {
        List<String> rows = new ArrayList<>();
        // CAST orders idx numerically, so for example 10 follows 9 rather than 1, as text order
        // would put it. The try block closes the cursor.
        try (Cursor cursor = manager.getReadableDatabase()
                .rawQuery("SELECT idx, stopId FROM stop_points ORDER BY CAST(idx AS INTEGER)", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows.toString();
    }
}

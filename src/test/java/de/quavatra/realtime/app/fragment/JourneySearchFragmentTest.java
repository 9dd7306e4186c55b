/*
 * Opens the home screen with the device placed at a fixed point and swipes the pager to the
 * journey search page. It then fills in the fields as a user would, waiting on the test server's
 * replies with UraTestServer.idleUntil. choose() types into an autocomplete field, waits until its
 * adapter holds the wanted suggestion, and taps it in the drop-down. journeyRows() keeps only
 * children whose view type is R.id.journey_type, so tiles and headers are excluded. One test
 * checks times, duration sorting and paging to earlier and later journeys; the other checks the
 * history, picks, and re-running a search from the bookmarks page. The tall screen qualifier gives
 * the lists room to lay out more rows, and the helpers only ever see laid-out children.
 */
package de.quavatra.realtime.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.Screen;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.autocomplete.LocationAutoCompleteTextView;
import de.quavatra.realtime.app.util.JourneySearchHistory;
import de.quavatra.realtime.app.util.LocationTextUtils;

/**
 * Plan a journey on the journey page of the home screen, against the URA stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp", shadows = ShadowThreadedFilter.class)
public class JourneySearchFragmentTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    private HomeActivity home;

    @Before
    public void setUp() {
        // The device is placed before the home screen is built.
        UraTestServer.placeDevice(51.5146, -0.1420); // a few steps from Oxford Circus

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        swipeTo(R.string.title_journey_search);
    }

    @Test
    public void searchesFromTheCurrentLocationToAStopArrivingByTheChosenTime() throws Exception {
        // With no start chosen, the start field reads "Current location".
        assertEquals("Current location", text(R.id.startTextView));
        choose(R.id.destinationTextView, "Holborn", "Holborn Station (J)");

        home.findViewById(R.id.dateButton).performClick();
        Calendar tomorrow = Calendar.getInstance();
        // Choosing tomorrow keeps an 8:00 AM arrival in the future, whatever time of day the test
        // runs.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        AlertDialog dialog = latestDialog();
        Screen.find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.findViewById(R.id.timeButton).performClick();
        dialog = latestDialog();
        TimePicker timePicker = Screen.find(dialog.getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(8);
        timePicker.setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(R.id.departure_arrival_selection_spinner, "Arrival");
        assertEquals("Tomorrow", text(R.id.dateButton));
        assertEquals("8:00 AM", text(R.id.timeButton));

        home.findViewById(R.id.goButton).performClick();
        // Waits for exactly five journey rows, the first page of results. The later paging checks
        // compare counts against this five.
        UraTestServer.idleUntil(() -> journeyRows().size() == 5);
        assertEquals("Tomorrow, " + DateFormat.getDateFormat(home).format(tomorrow.getTime()),
                ((TextView) results().findViewById(R.id.headerTextView)).getText().toString());
        long previous = 0;
        for (View row : journeyRows()) {
            // The times text is "departure – arrival", joined by an en dash with spaces. times[0]
            // is the departure and times[1] the arrival.
            String[] times = text(row, R.id.timesTextView).split(" – ");
            assertTrue(times[1], time(times[1]) <= time("8:00 AM"));
            // Departures must not decrease down the list. previous starts at 0, so the first row
            // always passes.
            assertTrue(times[0], time(times[0]) >= previous);
            previous = time(times[0]);
        }

        // Sorted by duration (with changes on the way, the durations here differ from one journey to the next).
        select(R.id.sorting_spinner, "Duration");
        previous = 0;
        for (View row : journeyRows()) {
            // Strips the unit, turning "23 minutes" into 23; any other suffix would make parseLong
            // throw.
            long duration = Long.parseLong(text(row, R.id.durationTextView).replace(" minutes", ""));
            assertTrue(duration >= previous);
            previous = duration;
        }

        clickTile(R.id.search_later_type, "Later journeys");
        // Later journeys are added to the list, so the count must grow beyond the first five.
        UraTestServer.idleUntil(() -> journeyRows().size() > 5);
        int afterLater = journeyRows().size();
        clickTile(R.id.search_earlier_type, "Earlier journeys");
        UraTestServer.idleUntil(() -> journeyRows().size() > afterLater);
    }

    @Test
    public void keepsTheSearchInTheHistoryAndAsAPickThatSearchesAgainFromTheBookmarks() throws Exception {
        choose(R.id.startTextView, "Oxford", "Oxford Circus (A)");
        choose(R.id.destinationTextView, "Trafalgar", "Trafalgar Square (E)");
        home.findViewById(R.id.goButton).performClick();
        UraTestServer.idleUntil(() -> journeyRows().size() > 0);

        home.findViewById(R.id.addToPicksButton).performClick();
        idle();
        assertEquals("Search added to bookmarks", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.removeFromPicksButton).getVisibility());

        home.findViewById(R.id.historyImageButton).performClick();
        idle();
        RecyclerView history = (RecyclerView) home.findViewById(R.id.fragment_search_history).findViewById(R.id.recycler);
        // This test has run exactly one search so far, so the history holds a single entry.
        assertEquals(1, history.getChildCount());
        assertEquals("Oxford Circus", ((TextView) history.getChildAt(0).findViewById(R.id.startLocationTextView)).getText().toString());
        assertEquals("Trafalgar Square", ((TextView) history.getChildAt(0).findViewById(R.id.destinationLocationTextView)).getText().toString());
        history.getChildAt(0).performClick();
        UraTestServer.idleUntil(() -> results().isShown() && journeyRows().size() > 0);
        assertFalse(history.isShown());
        home.findViewById(R.id.historyImageButton).performClick();
        idle();
        home.findViewById(R.id.clearHistoryButton).performClick();
        idle();
        assertEquals(0, history.getChildCount());
        // Clearing the history empties the list and hides the clear button as well.
        assertFalse(home.findViewById(R.id.clearHistoryButton).isShown());

        swipeTo(R.string.title_bookmarks);
        // android.R.id.list is looked up on the whole activity, which returns the first view with
        // that id.
        ListView bookmarks = (ListView) home.findViewById(android.R.id.list);
        int preset = -1;
        // The loop keeps the last row whose secondTextView shows "Trafalgar Square". Stop rows
        // without that view are skipped by the null check.
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            TextView destination = (TextView) bookmarks.getChildAt(i).findViewById(R.id.secondTextView);
            if (destination != null && destination.getText().toString().equals("Trafalgar Square")) {
                preset = i;
            }
        }
        assertTrue(preset >= 0);
        bookmarks.performItemClick(bookmarks.getChildAt(preset), preset, preset);
        idle();
        assertEquals("Oxford Circus", text(R.id.startTextView));
        assertEquals("Trafalgar Square", text(R.id.destinationTextView));
        UraTestServer.idleUntil(() -> results().isShown() && journeyRows().size() > 0);
        assertEquals(1, JourneySearchHistory.getSearchHistory(home).size());

        home.findViewById(R.id.removeFromPicksButton).performClick();
        idle();
        assertEquals("Search removed from bookmarks", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.addToPicksButton).getVisibility());
    }

    // ------------------------------------------------------------------------------------------

    private void swipeTo(int titleId) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Compares each page title with the given string and jumps to the last match with smooth
        // scrolling. If no title matches, the current page stays.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (pager.getAdapter().getPageTitle(i).equals(home.getString(titleId))) {
                pager.setCurrentItem(i);
            }
        }
        idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private long time(String text) throws Exception {
        // Parses with the context's time format, so only the time of day counts. For example,
        // "7:42 AM" compares as less than "8:00 AM" regardless of the date.
        return DateFormat.getTimeFormat(home).parse(text).getTime();
    }

    /** Types into a location field and taps the suggestion with the given title. */
    private void choose(int fieldId, String typed, String suggestion) throws Exception {
        final LocationAutoCompleteTextView field = (LocationAutoCompleteTextView) home.findViewById(fieldId);
        // The field gets focus before the text is typed. Its suggestions arrive asynchronously, so
        // the loop polls the adapter until the wanted Location appears.
        field.requestFocus();
        field.setText(typed);
        // A one-element array lets the lambda store the matching position for use after the wait.
        final int[] row = {-1};
        UraTestServer.idleUntil(() -> {
            for (int i = 0; i < field.getAdapter().getCount(); i++) {
                Object item = field.getAdapter().getItem(i);
                if (item instanceof de.quavatra.realtime.app.ura.response.data.Location
                        && LocationTextUtils.getDescriptionText((de.quavatra.realtime.app.ura.response.data.Location) item).equals(suggestion)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        field.showDropDown();
        idle();
        // Reads the drop-down's ListView through the private field mPopup. row[0] is then used as
        // a child index, which assumes the drop-down's laid-out children start at its first item.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        View view = list.getChildAt(row[0]);
        assertEquals(suggestion, text(view, R.id.locationNameTextView));
        list.performItemClick(view, row[0], row[0]);
        idle();
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = (Spinner) home.findViewById(spinnerId);
        // Selects the last item whose text equals the given one. If nothing matches, the selection
        // is left unchanged without failing.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    private AlertDialog latestDialog() {
        // The idle comes first so that a dialog opened by a preceding click has been created
        // before getLatestDialog reads it.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private RecyclerView results() {
        return (RecyclerView) home.findViewById(R.id.fragment_journey_selection).findViewById(R.id.recyclerView);
    }

    private List<View> journeyRows() {
        RecyclerView list = results();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // View types are compared with resource ids, so the adapter must use R.id values as
            // its view types.
            if (list.getChildViewHolder(row).getItemViewType() == R.id.journey_type) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Taps the tile that pages to earlier or later journeys. */
    private void clickTile(int viewType, String label) {
        RecyclerView list = results();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The tile's first text must match the expected label before it is clicked. If no such
            // tile is laid out, the method throws.
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == viewType) {
                assertEquals(label, Screen.texts(list.getChildAt(i)).get(0));
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tile");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

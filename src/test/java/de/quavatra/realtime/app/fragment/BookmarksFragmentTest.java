/*
 * Seeds the process-wide bookmarks manager with stops from the test server's stop data, opens the
 * home screen, swipes its pager to the bookmarks page, and drives the list as a user would: taps,
 * long presses, and actions from the contextual bar. names() idles the main looper before reading
 * rows, so each assertion sees the list after the preceding action has taken effect. The @After
 * method empties the manager so stops added here do not leak into later tests. page is public and
 * static and takes only the activity, so it is usable outside this class.
 */
package de.quavatra.realtime.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.Screen;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;

/**
 * The bookmarks page of the home screen: open a stop bookmark, and sort, move and delete from the
 * contextual bar of a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {

    @Rule
    public final UraTestServer server = new UraTestServer();

    /** The manager is a process-wide singleton that outlives this test's application. */
    @After
    public void removeStopBookmarks() {
        // Always removes index 0. Each removal shrinks the list, so the loop ends for any count,
        // including an empty list.
        while (!BookmarksManager.getManager().getStopPoints().isEmpty()) {
            BookmarksManager.getManager().removeStopPointAtIndex(0);
        }
    }

    @Test
    public void opensSortsMovesAndDeletesStopBookmarks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stop data must be fetched first, or StaticMapDataFacadeSync has no info to return for
        // the ids below.
        UraTestServer.updateStopData();
        StaticMapDataFacadeSync stops = new StaticMapDataFacadeSync(app);
        for (String id : Arrays.asList("490000103E", "490000104G", "490000105J")) {
            BookmarksManager.getManager().addStopPoint(stops.getStopInfo(id));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = page(home);
        assertEquals(Arrays.asList("Trafalgar Square (E)", "Aldwych (G)", "Holborn Station (J)"), names(list));

        // A tap opens the stop.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The home activity only records the intent. Building StopPointActivity from that intent
        // is what actually shows the stop.
        Intent opened = shadowOf(home).getNextStartedActivity();
        StopPointActivity stop = Robolectric.buildActivity(StopPointActivity.class, opened).setup().get();
        assertEquals("Trafalgar Square (E)", Screen.texts(stop.findViewById(R.id.recyclerView)).get(0));

        // A long press opens the contextual bar.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        // The idle lets the action mode lay out its bar before the decor view is searched for it.
        shadowOf(Looper.getMainLooper()).idle();
        Menu bar = contextualBar(home.getWindow().getDecorView()).getMenu();

        // Sorting orders the rows by name: Aldwych, Holborn, Trafalgar.
        bar.performIdentifierAction(R.id.menu_sort, 0);
        assertEquals(Arrays.asList("Aldwych (G)", "Holborn Station (J)", "Trafalgar Square (E)"), names(list));

        // Rows 0 and 1 are the top margin and the header.
        list.performItemClick(list.getChildAt(4), 4, 4);
        bar.performIdentifierAction(R.id.menu_up, 0);
        assertEquals(Arrays.asList("Aldwych (G)", "Trafalgar Square (E)", "Holborn Station (J)"), names(list));

        // Delete acts on the marked row, Trafalgar Square, so two rows are left.
        bar.performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(Arrays.asList("Aldwych (G)", "Holborn Station (J)"), names(list));
    }

    @Test
    public void sortKeepsStopsOfTheSameNameWhenOneHasNoTowards() throws Exception {
        UraTestServer.updateStopData();
        StaticMapDataFacadeSync stops = new StaticMapDataFacadeSync(RuntimeEnvironment.getApplication());
        UraStopInformationResponse noTowards = stops.getStopInfo("490000101B");
        // Only this response object loses its towards value. Stop 490000101A keeps its own, so the
        // two stops share a name but differ in towards.
        noTowards.setTowards(null);
        BookmarksManager.getManager().addStopPoint(stops.getStopInfo("490000103E"));
        BookmarksManager.getManager().addStopPoint(stops.getStopInfo("490000101A"));
        BookmarksManager.getManager().addStopPoint(noTowards);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = page(home);

        // Position 2 is the first row added, Trafalgar Square (E); any stop row opens the bar.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        contextualBar(home.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.menu_sort, 0);

        // Same names order by towards, a missing one first.
        assertEquals(Arrays.asList("Oxford Circus (B)", "Oxford Circus (A)", "Trafalgar Square (E)"), names(list));
        // The sort must keep every bookmark, so the manager still holds all three stops even
        // though two share a name.
        assertEquals(3, BookmarksManager.getManager().getStopPoints().size());
    }

    /**
     * Searches the view tree depth first and returns the first ActionMenuView that is a direct
     * child of an ActionBarContextView. It does not look deeper inside an ActionBarContextView,
     * and returns null when no such bar is found.
     */
    private static ActionMenuView contextualBar(View view) {
        if (view instanceof ActionBarContextView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof ActionMenuView) {
                    return (ActionMenuView) ((ViewGroup) view).getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView bar = contextualBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /** The list of the home screen's bookmarks page, swiped to as the user does. */
    public static ListView page(HomeActivity home) {
        // The adapter is cast to FragmentPagerAdapter, so this fails with a ClassCastException if
        // the pager uses any other adapter type.
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            if (pages.getItem(i) instanceof BookmarksFragment) {
                // false jumps to the page without smooth scrolling. The idle that follows lets the
                // fragment create its view before getView is called.
                pager.setCurrentItem(i, false);
                shadowOf(Looper.getMainLooper()).idle();
                return (ListView) pages.getItem(i).getView().findViewById(android.R.id.list);
            }
        }
        // Throwing instead of returning null makes a missing page fail the test at this call.
        throw new AssertionError("no bookmarks page");
    }

    /** The names of the stop bookmarks on the page, top to bottom, after the list's next layout. */
    private static List<String> names(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // getChildCount covers only laid-out children, so rows outside the visible area are
            // not listed. Rows without a nameTextView, such as the margin and header, are skipped.
            View name = list.getChildAt(i).findViewById(R.id.nameTextView);
            if (name != null) {
                names.add(((TextView) name).getText().toString());
            }
        }
        return names;
    }
}

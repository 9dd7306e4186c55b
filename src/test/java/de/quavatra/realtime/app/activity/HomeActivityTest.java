/*
 * Checks that the manifest's launcher intent resolves to the home screen and that its view pager
 * holds the five expected pages in order, each with a view. It also checks that the selected page
 * survives a full pause, stop and destroy of the activity. The second activity is built from the
 * same launcher intent without a saved-state bundle. The restored page therefore has to come from
 * state kept outside the destroyed instance.
 */
package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.fragment.BookmarksFragment;
import de.quavatra.realtime.app.fragment.JourneySearchFragment;
import de.quavatra.realtime.app.fragment.NearMeFragment;
import de.quavatra.realtime.app.fragment.StopPointsMapFragment;
import de.quavatra.realtime.app.fragment.TicketFragment;

/**
 * The start: the manifest's launcher intent opens the home screen with its pages, and the
 * next start reopens the page the user left it on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeActivityTest {

    /**
     * Started before each test on a free port, with the configuration pointed at it, so the pages'
     * server queries stay local.
     */
    @Rule
    public UraTestServer uraServer = new UraTestServer();

    @Test
    public void launcherIntentOpensHomeWithItsPagesAndReopensTheLastOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        ViewPager pager = (ViewPager) home.get().findViewById(R.id.pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        List<String> titles = new ArrayList<>();
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            titles.add(pages.getPageTitle(i).toString());
            // A page with a null view fails the test with its title in the message.
            Fragment page = pages.getItem(i);
            kinds.add(page.getClass());
            assertNotNull(titles.get(i) + " page shows no view", page.getView());
        }
        // The configuration enables SMS tickets and keeps About in the overflow menu; there is no NFC adapter.
        assertEquals(Arrays.asList("Near me", "Map", "Bookmarks", "Journey", "Ticket"), titles);
        // Titles and classes are compared index by index, so moving a page breaks both lists.
        assertEquals(Arrays.<Class<?>>asList(NearMeFragment.class, StopPointsMapFragment.class,
                BookmarksFragment.class, JourneySearchFragment.class, TicketFragment.class), kinds);
        // A first start selects index 0, the Near me page.
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(2);
        // The old activity goes through its normal shutdown so that whatever the home screen keeps
        // of the current page is written before the new instance starts.
        home.pause().stop().destroy();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Index 2 is the Bookmarks page chosen before the restart.
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }
}

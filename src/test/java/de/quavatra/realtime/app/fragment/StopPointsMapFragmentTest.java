/*
 * Drives the home screen's map page under Robolectric with the UraTestServer rule. openMapPage
 * loads the stop data from the server, places the device at HERE, launches HomeActivity, switches
 * the pager to the map page and waits until the page's GoogleMap holds markers. It leaves that
 * state in the fields. The first test checks which markers show at two zoom levels, toggles the
 * map type and locates the device. The second taps a stop and follows its info panel, the vehicle
 * toggle, the stop screen and start selection. The tap, titles and text helpers act on and read
 * the same page.
 */
package de.quavatra.realtime.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import org.junit.Before;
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
import java.util.TreeSet;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.StopPointActivity;

/**
 * The stop map: the home screen's map page shows the stops that the static data update
 * fetched from the server, and acts on a tapped stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowThreadedFilter.class)
public class StopPointsMapFragmentTest {

    /**
     * Fed to the device by openMapPage; after "locate me" the camera must centre exactly here, and
     * the close-up must show the two Oxford Circus stops.
     */
    private static final LatLng HERE = new LatLng(51.5149, -0.1414);

    @Rule
    public UraTestServer uraServer = new UraTestServer();

    /**
     * These four fields are set once per test in openMapPage and shared by both tests and the
     * helpers.
     */
    private ActivityController<HomeActivity> home;
    private ViewPager pager;
    private StopPointsMapFragment page;
    private GoogleMap map;

    @Before
    public void openMapPage() throws Exception {
        // Runs before the activity is built, so the stops are already stored when the map first
        // loads markers; setup's final wait needs at least one marker.
        UraTestServer.updateStopData();
        Application app = RuntimeEnvironment.getApplication();
        UraTestServer.placeDevice(HERE.latitude, HERE.longitude);

        // Uses the package's launch intent so HomeActivity starts as from the launcher; setup()
        // takes it through create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        pager = (ViewPager) home.get().findViewById(R.id.pager);
        // Index 1 is the map page; the same index is used to fetch its fragment.
        pager.setCurrentItem(1);
        page = (StopPointsMapFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // getMapAsync hands the map to a callback, so a list collects it for the lambda that waits
        // on it.
        final List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(maps::add);
        // Waits until the map has arrived and holds at least one marker, so both tests start with
        // the stops drawn.
        UraTestServer.idleUntil(() -> !maps.isEmpty() && !maps.get(0).getMarkers().isEmpty());
        map = maps.get(0);
    }

    @Test
    public void showsTheStopsAboveTheZoomThresholdTogglesTheMapTypeAndLocatesTheDevice() throws Exception {
        // At the starting zoom, the threshold, all ten stops of the server.
        assertEquals(new TreeSet<>(Arrays.asList("Aldwych (G)", "Aldwych (H)", "Holborn Station (J)",
                "Holborn Station (K)", "Oxford Circus (A)", "Oxford Circus (B)", "Piccadilly Circus (C)",
                "Piccadilly Circus (D)", "Trafalgar Square (E)", "Trafalgar Square (F)")), titles());

        // Zoomed out below it, none, and the hint to zoom in.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 11));
        // Markers are refreshed after the camera move rather than inside moveCamera, so the test
        // waits for them to clear.
        UraTestServer.idleUntil(() -> map.getMarkers().isEmpty());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.zoomHintTextView).getVisibility());

        // With no stop selected, this toggle switches the map type; once a stop is tapped, the
        // same button shows vehicles instead.
        tap(R.id.toggleMapViewFab);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Locate me: close up on the fed location, with the stops there.
        tap(R.id.goToLocationFab);
        assertEquals(HERE, map.getCameraPosition().target);
        // A delta of 0 demands exactly zoom 16.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // The camera move triggers another marker refresh; the wait ends when exactly two markers
        // remain.
        UraTestServer.idleUntil(() -> map.getMarkers().size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("Oxford Circus (A)", "Oxford Circus (B)")), titles());
    }

    @Test
    public void tappedStopShowsItsPanelAndVehiclesOpensAndIsSelectedAsStart() throws Exception {
        // Picks the marker titled "Oxford Circus (A)" among those loaded in setup.
        Marker stop = null;
        for (Marker marker : map.getMarkers()) {
            if ("Oxford Circus (A)".equals(marker.getTitle())) {
                stop = marker;
            }
        }
        // Calls the map's listener directly, as a tap on the marker would.
        map.getOnMarkerClickListener().onMarkerClick(stop);
        View root = page.getView();
        assertEquals("Oxford Circus (A)", text(root, R.id.markerInfoNameTextView));
        assertEquals("Piccadilly Circus", text(root, R.id.markerInfoTowardsTextView));

        // The toggle now shows the vehicles serving the stop.
        tap(R.id.toggleMapViewFab);
        // Vehicles are drawn as markers too, titled with route and destination, e.g. "15 Aldwych".
        UraTestServer.idleUntil(() -> titles().contains("15 Aldwych"));

        // A tap on the panel opens the stop.
        ((ViewGroup) root.findViewById(R.id.fragmentMarkerInfo)).getChildAt(0).performClick();
        // Robolectric records the started intent instead of launching it, so the test reads the
        // target class and extras from it.
        Intent stopScreen = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(StopPointActivity.class.getName(), stopScreen.getComponent().getClassName());
        // Checks the stop id through the Bundle's string form, without naming the extra's key.
        assertTrue(stopScreen.getExtras().toString().contains("490000101A"));

        // Start here: the journey page opens with the stop as its start.
        tap(R.id.toggleRoutingOptionsFab);
        // Tapped after the routing options are toggled, which comes first in this sequence.
        tap(R.id.selectStartFab);
        // Hands the recorded intent back to the running HomeActivity, as the system would deliver
        // it, then idles so it can switch pages.
        home.newIntent(shadowOf(home.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Journey", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals("Oxford Circus", text(home.get().getWindow().getDecorView(), R.id.startTextView));
    }

    /**
     * The click listener sits on the inner fabImage view, not on the fab container, so that is the
     * view clicked; idling afterwards runs the posted work before any assertion.
     */
    private void tap(int fabId) {
        page.getView().findViewById(fabId).findViewById(R.id.fabImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A TreeSet sorts the titles and drops duplicates, so comparisons ignore marker order and
     * repeated titles count once.
     */
    private TreeSet<String> titles() {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

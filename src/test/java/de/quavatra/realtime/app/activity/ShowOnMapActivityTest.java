/*
 * Drives the stop screen of Trafalgar Square (E) into the map screen and checks what the map
 * shows. Stop data is loaded first, then the stop screen's toolbar map item starts
 * ShowOnMapActivity, whose recorded intent the test builds into a real activity. The GoogleMap
 * inside the nested map fragment arrives through a callback, so the test waits until the map
 * exists and carries markers before it reads the camera, the markers and the marker panel.
 */
package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.Screen;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.fragment.StopPointsMapFragment;

/**
 * Show a stop on the map: the stop screen's map item opens the map centred on the stop, its panel open.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowOnMapActivityTest {

    @Rule
    public final UraTestServer server = new UraTestServer();

    @Test
    public void mapItemOfTheStopScreenShowsTheStopOnTheMap() throws Exception {
        UraTestServer.updateStopData();
        StopPointActivity stop = Robolectric.buildActivity(StopPointActivity.class,
                StopPointActivityTest.trafalgarSquareE()).setup().get();
        Menu menu = ((Toolbar) stop.findViewById(R.id.toolbar_shadow)).getMenu();
        assertTrue(menu.findItem(R.id.menu_show_on_map).isVisible());

        menu.performIdentifierAction(R.id.menu_show_on_map, 0);
        // Robolectric only records the started intent; the test builds the map activity from it
        // itself, with setup() taking it to resumed.
        Intent mapIntent = shadowOf(stop).getNextStartedActivity();
        assertEquals(ShowOnMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        ShowOnMapActivity showOnMap = Robolectric.buildActivity(ShowOnMapActivity.class, mapIntent).setup().get();

        StopPointsMapFragment page = (StopPointsMapFragment) showOnMap.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        // The map fragment lives in the page's child fragment manager, so the activity's own
        // fragment manager would not find R.id.map.
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map);
        final List<GoogleMap> maps = new ArrayList<>();
        // getMapAsync hands the map to a callback; collecting it in a list lets the wait below
        // poll for it.
        mapFragment.getMapAsync(maps::add);
        // Waits for markers as well as the map, since reading right after the map arrives could
        // see an empty marker list.
        UraTestServer.idleUntil(() -> !maps.isEmpty() && !maps.get(0).getMarkers().isEmpty());
        GoogleMap map = maps.get(0);
        // Centred on the stop, close up, with its marker and its panel open.
        assertEquals(new LatLng(51.50800, -0.12700), map.getCameraPosition().target);
        // Only a lower bound for close up; the exact zoom level is not pinned.
        assertTrue(map.getCameraPosition().zoom >= 16);
        // Other markers may be on the map too, so one marker with the stop's title at the stop's
        // position is enough.
        assertTrue(map.getMarkers().stream().anyMatch(marker -> "Trafalgar Square (E)".equals(marker.getTitle())
                && new LatLng(51.50800, -0.12700).equals(marker.getPosition())));
        List<String> panel = Screen.texts(page.getView().findViewById(R.id.fragmentMarkerInfo));
        assertEquals(Arrays.asList("Trafalgar Square (E)", "Aldwych"), panel);
    }
}

package de.quavatra.realtime.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdater.UpdaterState;

/**
 * Departures near me: once the stop data update has fetched the server's stops, the home
 * screen's first page lists the stops nearest to the device, each with its next departures, and
 * orders them anew when the device moves; where no stop is near, only a message stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowThreadedFilter.class, qualifiers = "h2000dp")
public class NearMeFragmentTest {

    @Rule
    public UraTestServer uraServer = new UraTestServer();

    private LocationManager locationManager;
    private ActivityController<HomeActivity> home;
    private RecyclerView list;

    @Before
    public void startNearStops() throws Exception {
        assertTrue(UraTestServer.updateStopData().contains(UpdaterState.FINISHED));

        // A few metres from Oxford Circus stop A; stop B stands about 45 m away.
        locationManager = UraTestServer.placeDevice(51.5148, -0.1418);

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        list = (RecyclerView) home.get().findViewById(R.id.nearMeRecyclerView);
        UraTestServer.idleUntil(() -> rows(list).size() > 4 && rows(list).get(1).startsWith("Aldwych"));
    }

    @Test
    public void listsTheNearestStopsWithTheirDeparturesAndFollowsTheDevice() throws Exception {

        List<String> rows = rows(list);
        assertEquals("Oxford Circus | Piccadilly Circus", rows.get(0));
        for (int i = 1; i <= 3; i++) {
            assertEquals("Aldwych | A", rows.get(i).substring(0, rows.get(i).lastIndexOf(" | ")));
        }
        assertEquals("Oxford Circus | Oxford Street", rows.get(4));

        // Beside Piccadilly Circus stop C, the five nearest stops come in a new order.
        shadowOf(locationManager).simulateLocation(UraTestServer.location(51.5098, -0.1345));
        final List<String> nearest = Arrays.asList("Piccadilly Circus | Trafalgar Square",
                "Piccadilly Circus | Oxford Circus", "Trafalgar Square | Piccadilly Circus",
                "Trafalgar Square | Aldwych", "Oxford Circus | Oxford Street");
        UraTestServer.idleUntil(() -> headers(list).equals(nearest));
    }

    @Test
    public void leavesOnlyTheMessageWhereNoStopIsNear() throws Exception {
        // Paris lies outside the area of the server's stops.
        shadowOf(locationManager).simulateLocation(UraTestServer.location(48.8566, 2.3522));
        UraTestServer.idleUntil(() -> list.getChildCount() == 0);
        TextView message = (TextView) home.get().findViewById(R.id.nearMeMessageTextView);
        assertTrue(message.isShown());
        assertEquals(home.get().getString(R.string.location_outside_message), message.getText().toString());

        // Back near the stops, when the page starts again, they are listed again.
        UraTestServer.placeDevice(51.5148, -0.1418);
        home.pause().resume();
        UraTestServer.idleUntil(() -> headers(list).size() > 0 && !message.isShown());
    }

    /** The stop headers shown in the list. */
    private static List<String> headers(RecyclerView list) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.nearMeStopPointNameTextView) != null) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                headers.add(String.join(" | ", texts));
            }
        }
        return headers;
    }

    /** The shown texts of each row of the list, joined by " | ". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

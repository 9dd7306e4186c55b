package de.quavatra.realtime.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Settings: the overflow's settings item opens the settings screen; a time format chosen there shows in the
 * departure lists, the developer setting "Server URL" points the app at another server, and the stop data
 * updates list opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Line 15 leaves Oxford Circus (A) every 5 minutes, so its next departure always lies within the countdown's
     * threshold (relativeTimeUsageThresholdInMin, 10 in default_config.json), whatever the time of day.
     */
    @Rule
    public UraTestServer server = new UraTestServer(JourneyTracking.networkWith("lines", "[{id: '15', name: '15',"
            + " headwayMin: 5, directions: [{id: '1', destination: 'Aldwych', offsetMin: 3,"
            + " stops: ['490000101A', '490000104G'], runTimesS: [600]}]}]"));

    private final AppearanceConfig.TimeFormat timeFormat = Configuration.getConfiguration().getAppearance().getTimeFormat();

    @After
    public void restoreTimeFormat() {
        // the configuration outlives the test
        Configuration.getConfiguration().getAppearance().setTimeFormat(timeFormat);
    }

    @Test
    public void settingsChangeTimeFormatOfDeparturesAndServer() throws Exception {
        // a debuggable build shows the developer settings
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Settings", settings.getTitle().toString());

        chooseTimeFormat(settings, 0);
        assertTrue(departureTimeAtStop().matches("\\d{1,2}:\\d\\d.*"));
        chooseTimeFormat(settings, 1);
        assertTrue(departureTimeAtStop().matches("\\d+ min|due"));

        AlertDialog url = (AlertDialog) open(settings, "Server URL");
        EditText urlText = (EditText) url.findViewById(android.R.id.edit);
        assertEquals(server.url(), urlText.getText().toString());
        urlText.setText("localhost:1/ura");
        url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StopPointActivity stop = startStopPointActivity();
        UraTestServer.idleUntil(() -> stop.findViewById(R.id.retryButton).isShown());
        assertNull(stop.findViewById(R.id.arrivalTimeTextView));

        assertTrue(open(settings, "Stop data updates").isShowing());
    }

    /** Clicks the settings row with the title and returns the dialog it opens. */
    private static android.app.Dialog open(SettingsActivity settings, String title) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_settings);
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) rows.getAdapter().getItem(i)).getTitle()))) {
                rows.performItemClick(null, i, i);
                // lets the dialog's window attach, which its list needs to close it
                shadowOf(Looper.getMainLooper()).idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /** Chooses the time format at the index: time of day, countdown or classic. */
    private static void chooseTimeFormat(SettingsActivity settings, int index) {
        ((AlertDialog) open(settings, "Time format")).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StopPointActivity startStopPointActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopPointActivity.class).putExtras(
                StopPointActivity.newIntentExtras("490000101A", "Oxford Circus", "STBC", "Piccadilly Circus", "A"));
        return Robolectric.buildActivity(StopPointActivity.class, intent).setup().get();
    }

    /** The first departure time on the stop screen of Oxford Circus (A). */
    private static String departureTimeAtStop() throws Exception {
        StopPointActivity stop = startStopPointActivity();
        UraTestServer.idleUntil(() -> stop.findViewById(R.id.arrivalTimeTextView) != null);
        return ((TextView) stop.findViewById(R.id.arrivalTimeTextView)).getText().toString();
    }
}

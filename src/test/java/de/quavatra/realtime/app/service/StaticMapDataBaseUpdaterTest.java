/*
 * Exercises the static data update under Robolectric with real service binding. Launching
 * HomeActivity triggers an update check whose dialog offers new stop data. After that dialog is
 * dismissed, a check answered while the activity is paused must show nothing, and resuming must
 * offer the update again. Accepting it records an UpdateActivity intent. The test builds that
 * activity, downloads the data, counts the ten stored stops, and then builds the activity again
 * from the same intent, which must report the data up to date.
 */
package de.quavatra.realtime.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.UpdateActivity;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.fragment.UpdateCheckerFragment;

/**
 * Static data: the home screen's update check finds the server's stop data newer than
 * the shipped (empty) one, the download fills the stop database, and a second check finds it up
 * to date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowThreadedFilter.class)
public class StaticMapDataBaseUpdaterTest {

    @Rule
    public UraTestServer uraServer = new UraTestServer();

    @Test
    public void updateCheckFindsNewDataTheDownloadFillsTheStopsAndASecondCheckIsUpToDate() throws Exception {
        // Set before the activity is built, so services bound during setup are the app's real
        // ones.
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        HomeActivity home = homeController.get();

        // Home's check offers the update.
        UraTestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Kept so later checks can tell a new dialog from this one by identity.
        final AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New stop data is available.", text(first.getWindow().getDecorView(), android.R.id.message));

        // A check (as a connectivity change asks for) answered after the screen paused offers nothing; resumed,
        // the screen checks again.
        first.dismiss();
        // Finds the checker among the activity's fragments; get() throws if none is present.
        UpdateCheckerFragment checker = (UpdateCheckerFragment) home.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof UpdateCheckerFragment).findFirst().get();
        shadowOf(Looper.getMainLooper()).idle();
        checker.restartCheckingForUpdates();
        // Runs one task of the restarted check, then pauses the screen before its answer can be
        // handled.
        shadowOf(Looper.getMainLooper()).runOneTask();
        homeController.pause();
        // Waits two seconds of wall-clock time in 20 ms steps, idling each time; the latest dialog
        // must stay the first, so nothing is shown while paused.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(first, ShadowDialog.getLatestDialog());
        }
        homeController.resume();
        // Resuming starts another check; the wait ends when a new dialog replaces the first.
        UraTestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != first);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New stop data is available.", text(offer.getWindow().getDecorView(), android.R.id.message));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The accepted offer's UpdateActivity intent is used twice below.
        Intent updateIntent = shadowOf(home).getNextStartedActivity();

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, updateIntent).setup().get();
        final View screen = update.getWindow().getDecorView();
        // The screen shows "Checking…" until its own check answers, so the test waits for the text
        // to change.
        UraTestServer.idleUntil(() -> !text(screen, R.id.messageTextView).startsWith("Checking"));
        assertEquals("New stop data is available.", text(screen, R.id.messageTextView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadButton).getVisibility());

        screen.findViewById(R.id.downloadButton).performClick();
        UraTestServer.idleUntil(() -> text(screen, R.id.messageTextView).equals("The stop data has been updated."));
        StaticMapDataFacadeSync stopData = new StaticMapDataFacadeSync(app);
        // Ten stops, the same ten the map test expects from the server.
        assertEquals(10, stopData.getStopInfoCount().intValue());
        assertNotNull(stopData.getStopInfo("490000101A"));

        // A second activity from the same intent runs a fresh check against the data just stored.
        UpdateActivity again = Robolectric.buildActivity(UpdateActivity.class, updateIntent).setup().get();
        final View secondScreen = again.getWindow().getDecorView();
        UraTestServer.idleUntil(() -> !text(secondScreen, R.id.messageTextView).startsWith("Checking"));
        assertEquals("The stop data is up to date.", text(secondScreen, R.id.messageTextView));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

/*
 * Tests the report item in HomeActivity's overflow menu. The test checks the item is visible,
 * registers HockeyApp's FeedbackManager, and clicks the item. It then reads the started feedback
 * intent, checks that its one attachment is appdata.zip in the cache directory, and opens that zip
 * to check the entry names and part of the displayed information text.
 */
package de.quavatra.realtime.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.FeedbackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;

/**
 * Error report: the overflow's report item writes the report files and opens HockeyApp's feedback screen
 * with them attached.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    @Test
    public void reportItemWritesFilesAndOpensFeedbackWithThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The report item must be visible in the toolbar's menu.
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar_shadow)).getMenu().findItem(R.id.menu_report).isVisible());
        // BuildConfig.HOCKEY_APP_ID is a placeholder that HockeyApp refuses; a real build carries a 32-digit id
        FeedbackManager.register(home, "0123456789abcdef0123456789abcdef");
        // Clears the intents recorded during setup, so the next one read is the feedback screen.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(home).clickMenuItem(R.id.menu_report);
        // The report files are written before the feedback screen starts, so the test waits for
        // the intent rather than reading it at once.
        UraTestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // A non-null result means FeedbackActivity is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(feedback, 0));
        File report = new File(app.getCacheDir(), "appdata.zip");
        // The feedback screen receives exactly one attachment, appdata.zip, under the
        // "initialAttachments" extra.
        assertArrayEquals(new Uri[]{Uri.fromFile(report)}, feedback.getParcelableArrayExtra("initialAttachments"));
        try (ZipFile zip = new ZipFile(report)) {
            List<String> files = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                files.add(entry.getName());
            }
            // The comparison is order-sensitive: entries must appear in exactly this order.
            assertEquals(Arrays.asList("displayedInformation.txt", "logcat.zip", "databases.zip"), files);
            // The \A delimiter makes Scanner return the whole entry as one token.
            String shown = new Scanner(zip.getInputStream(zip.getEntry("displayedInformation.txt"))).useDelimiter("\\A").next();
            // The text is passed as the assertion message, so a failure prints it.
            assertTrue(shown, shown.contains("Report generated from: HomeActivity\n") && shown.contains("App Version: 3.4.2\n"));
        }
    }
}

/*
 * Starts the home screen with a start and destination preset while the test server's network
 * carries a disruption whose message type is 'Banner'. It waits until the app launches the
 * invalid-data dialog activity and checks that the launch intent carries the raw reply. It then
 * builds that activity from the same intent, compares the dialog's title and message with string
 * resources, and presses the negative button, after which the activity must be finishing. The test
 * itself never starts a search, so the preset in the home screen's launch extras is what leads to
 * the request.
 */
package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import de.quavatra.realtime.app.JourneyTracking;
import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ShadowThreadedFilter;
import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.ura.response.data.StopPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invalid server data: the stand-in, told of a disruption whose message is of a type the app does not know,
 * answers a journey search with journeys the app cannot read; the app says so in a dialog, which keeps the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowThreadedFilter.class)
public class InvalidServerDataDialogActivityTest {

    @Rule
    public final UraTestServer ura = new UraTestServer(JourneyTracking.networkWith("disruptions",
            "[{lineId: '8', from: '00:00', until: '24:00', messageType: 'Banner', text: 'Line 8 is suspended.'}]"));

    @Test
    public void unreadableReplyBringsDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JourneySearchPreset preset = new JourneySearchPreset();
        preset.setStart(stop("490000103E", "Trafalgar Square", 51.50800, -0.12700));
        preset.setDestination(stop("490000105J", "Holborn Station", 51.51720, -0.11950));
        Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)
                .putExtras(HomeActivity.newIntentExtras(preset))).setup();

        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        UraTestServer.idleUntil(() -> app.peekNextStartedActivity() != null && app.peekNextStartedActivity()
                .getComponent().getClassName().equals(InvalidServerDataDialogActivity.class.getName()));
        Intent invalid = app.getNextStartedActivity();
        // Takes the value under the first key of the extras, whatever that key is called. If there
        // were more than one extra, the bundle's key order would decide which value is read.
        String reply = invalid.getExtras().getString(invalid.getExtras().keySet().iterator().next());
        // Passing the reply as the assertion message makes a failure print what actually came
        // back.
        assertTrue(reply, reply.contains("\"type\":\"Banner\""));

        InvalidServerDataDialogActivity shown =
                Robolectric.buildActivity(InvalidServerDataDialogActivity.class, invalid).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.invalid_server_data_title), shadowOf(dialog).getTitle());
        assertEquals(context.getString(R.string.invalid_server_data_message), shadowOf(dialog).getMessage());
        // The click and the dismissal go through the main looper. Without the idle on the next
        // line, isFinishing could be checked before the activity reacts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());
    }

    private static StopPoint stop(String id, String name, double latitude, double longitude) {
        StopPoint stop = new StopPoint();
        stop.setStopPointId(id);
        stop.setStopPointName(name);
        stop.setLatitude(latitude);
        stop.setLongitude(longitude);
        return stop;
    }
}

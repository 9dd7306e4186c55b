package de.quavatra.realtime.app.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.quavatra.realtime.app.UraTestServer;
import de.quavatra.realtime.app.activity.HomeActivity;

/**
 * Connectivity change: while the home screen is resumed, a change of the network connection rechecks the
 * stop data version on the server, which offers the stand-in's newer stop data again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    @Rule
    public UraTestServer server = new UraTestServer();

    @Test
    public void connectivityChangeRechecksStopDataVersion() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        UraTestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offered = ShadowDialog.getLatestDialog();
        offered.dismiss();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        UraTestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != offered);
        assertEquals("New stop data is available.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}

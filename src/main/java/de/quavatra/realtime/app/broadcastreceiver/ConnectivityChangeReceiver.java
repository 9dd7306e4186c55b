/*
 * Forwards connectivity and location-provider change broadcasts to one registered listener, along
 * with a status value that NetworkUtil computes for each accepted broadcast. Nothing is delivered
 * until setListener has been called, and boot-completed broadcasts are always dropped. A network
 * connectivity change also sends an app-local broadcast asking the update checker to check the
 * base version, and it sends that before the listener is told.
 */
package de.quavatra.realtime.app.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.NetworkUtil;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityChangeReceiver.class
            .getName();

    public static final String BOOT_COMPLETED_KEY = "android.intent.action.BOOT_COMPLETED";

    public static final String NETWORK_CONNECTIVITY_ACTION_KEY = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String LOCATION_CONNECTIVITY_ACTION_KEY = "android.location.PROVIDERS_CHANGED";

    private ConnectivityChangedListener listener;

    public ConnectivityChangeReceiver() {
        super();

        if (Log.D) Log.d(TAG, "new ConnectivityChangeReceiver()");

    }

    /**
     * Replaces any earlier listener; passing null stops all further forwarding.
     */
    public void setListener(ConnectivityChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.V) Log.v(TAG, "onReceive()");

        // Actions other than the two change actions fall through both branches below and are
        // ignored.
        if (listener != null && !intent.getAction().equals(BOOT_COMPLETED_KEY)) {
            int status = NetworkUtil.getConnectivityStatus(context);

            if (intent.getAction().equals(NETWORK_CONNECTIVITY_ACTION_KEY)) {
                Intent checkBaseVersionIntent = new Intent(
                        "de.quavatra.realtime.app.fragment.UpdateCheckerFragment.CHECK_BASE_VERSION");
                // Sent through LocalBroadcastManager, so only receivers registered inside this
                // app's process get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        checkBaseVersionIntent);

                listener.onConnectivityChanged(status, intent);
            } else if (intent.getAction().equals(LOCATION_CONNECTIVITY_ACTION_KEY)) {
                listener.onConnectivityChanged(status, intent);
            }

        }
    }

    public interface ConnectivityChangedListener {
        void onConnectivityChanged(int status, Intent intent);
    }
}

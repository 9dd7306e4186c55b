/*
 * Receives the boot-completed broadcast and only logs it when debug logging is on; it starts no
 * work of its own.
 */
package de.quavatra.realtime.app.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.quavatra.realtime.app.util.Log;

/**
 * System broadcast receiver for the boot completed event.
 */
public class  SystemBootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = SystemBootCompletedReceiver.class
            .getName();

    public SystemBootCompletedReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.D) Log.d(TAG, "onReceive");
    }
}

/*
 * Removes a cancelled journey from the bookmarks. The sender puts the journey's UUID into the
 * extras with newIntentExtras, and onReceive reads it back and asks BookmarksManager to drop that
 * journey.
 */
package de.quavatra.realtime.app.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.util.Log;

/**
 * Broadcast receiver to handle the scenario if a journey has been cancelled.
 * <p>
 * The journey will be removed from "Bookmarks".
 */
public class  JourneyCancelledReceiver extends BroadcastReceiver {

    private static final String TAG = JourneyCancelledReceiver.class
            .getName();

    private static final String JOURNEY_UUID_KEY = TAG + ".JOURNEY_UUID_KEY";

    private String journeyUuid;

    public JourneyCancelledReceiver() {
        super();
    }

    public static Bundle newIntentExtras(String uuid) {
        if (Log.D) Log.d(TAG, "newIntentExtras() " + uuid);

        Bundle extras = new Bundle(1);
        extras.putString(JOURNEY_UUID_KEY, uuid);

        return extras;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.D) Log.d(TAG, "onReceive()");

        readExtras(intent.getExtras());
        // Uses whatever readExtras left in the field. When the extras lack the key, the field
        // keeps its earlier value, which is null on a fresh receiver.
        BookmarksManager.getManager().removeJourney(journeyUuid);
    }

    private void readExtras(Bundle bundle) {
        if (Log.D) Log.d(TAG, "readExtras()");

        if (bundle != null && bundle.containsKey(JOURNEY_UUID_KEY)) {
            journeyUuid = bundle.getString(JOURNEY_UUID_KEY);
        }
    }
}

/*
 * Turns a conflict broadcast into a dialog. The sender builds the extras with newIntentExtras, and
 * onReceive reads them back into the two fields and hands them on to
 * JourneyBookmarkConflictReceiverDialogActivity. The fields only carry values from readExtras to
 * the activity intent within one onReceive call.
 */
package de.quavatra.realtime.app.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.quavatra.realtime.app.dialog.JourneyBookmarkConflictReceiverDialogActivity;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver used when a newly bookmarked journey is conflicting
 * with at least one already bookmarked journey.
 * <p>
 * Opens the journey bookmark conflict dialog.
 */
public class  JourneyBookmarkConflictReceiver extends BroadcastReceiver {

    private static final String TAG = JourneyBookmarkConflictReceiver.class.getName();

    private static final String JOURNEY_BOOKMARK_KEY = TAG + ".JOURNEY_BOOKMARK_KEY";

    private static final String CONFLICTS_KEY = TAG + "CONFLICTS_KEY";

    private JourneyBookmark journeyBookmark;

    private ArrayList<JourneyBookmark> conflicts;

    public JourneyBookmarkConflictReceiver() {
        super();
    }

    /**
     * Packs the new bookmark and the bookmarks it conflicts with under this class's keys. The list
     * is copied into an ArrayList because putParcelableArrayList only accepts that type, and the
     * bundle is sized for its two entries.
     */
    public static Bundle newIntentExtras(JourneyBookmark journeyBookmark,
                                         List<JourneyBookmark> conflicts) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");

        Bundle extras = new Bundle(2);
        extras.putParcelable(JOURNEY_BOOKMARK_KEY, journeyBookmark);
        extras.putParcelableArrayList(CONFLICTS_KEY,
                new ArrayList<>(conflicts));

        return extras;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.D) Log.d(TAG, "onReceive()");

        // This must run before the activity intent is built, because that intent is filled from
        // the fields set here.
        readExtras(intent.getExtras());

        Intent activityIntent = new Intent(context,
                JourneyBookmarkConflictReceiverDialogActivity.class);
        activityIntent.putExtras(JourneyBookmarkConflictReceiverDialogActivity
                .newIntentExtras(journeyBookmark, conflicts));
        // A receiver's context is not an activity, so starting an activity from it needs a new
        // task.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
    }

    private void readExtras(Bundle bundle) {
        if (Log.D) Log.d(TAG, "readExtras()");

        journeyBookmark = bundle.getParcelable(JOURNEY_BOOKMARK_KEY);
        conflicts = bundle.getParcelableArrayList(CONFLICTS_KEY);
    }
}

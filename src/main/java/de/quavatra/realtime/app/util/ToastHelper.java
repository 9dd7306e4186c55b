package de.quavatra.realtime.app.util;

import android.content.Context;
import android.widget.Toast;

import de.quavatra.realtime.app.R;

/**
 * Shows the short notices about a journey being bookmarked (tracked) or no longer bookmarked.
 */
public final class ToastHelper {

    /**
     * private constructor to prevent creation of utility class.
     */
    private ToastHelper() {
        // do nothing
    }

    public static void showJourneyAddedToast(Context context) {
        Toast.makeText(context, R.string.journey_added_to_bookmarks, Toast.LENGTH_LONG).show();
    }

    public static void showJourneyRemovedToast(Context context) {
        Toast.makeText(context, R.string.journey_removed_from_bookmarks, Toast.LENGTH_LONG).show();
    }
}

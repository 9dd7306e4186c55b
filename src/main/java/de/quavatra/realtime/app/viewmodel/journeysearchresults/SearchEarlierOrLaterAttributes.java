/*
 * Holds the data for a search-earlier or search-later row. The type id passed in tells which row
 * it is, while the other fields say whether a notice is shown, what it says and how tall the row
 * is.
 */
package de.quavatra.realtime.app.viewmodel.journeysearchresults;

import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;

public class SearchEarlierOrLaterAttributes extends BaseAttributes {
    private static final String TAG = SearchEarlierOrLaterAttributes.class.getName();

    public final boolean isMessageVisible;
    public final String message;
    /**
     * Row height in pixels. The view model passes one single-line tile height, or the two-line
     * height when a message is visible.
     */
    public final int heightInPx;

    public SearchEarlierOrLaterAttributes(int type, boolean isMessageVisible, String message, int heightInPx) {
        super(type);
        if (Log.V) {
            Log.v(TAG, "new SearchEarlierLaterAttributes()");
        }
        this.isMessageVisible = isMessageVisible;
        this.message = message;
        this.heightInPx = heightInPx;
    }

    @Override
    public String toString() {
        return "SearchEarlierLaterAttributes{" +
                "messageVisible=" + isMessageVisible +
                ", message=" + message +
                '}';
    }
}

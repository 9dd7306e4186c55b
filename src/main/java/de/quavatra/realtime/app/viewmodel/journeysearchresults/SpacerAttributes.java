/*
 * Carries the height in pixels of a blank spacer row. Every instance has the spacer_type id, so
 * list code can recognize spacers by type before casting.
 */
package de.quavatra.realtime.app.viewmodel.journeysearchresults;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;

public class SpacerAttributes extends BaseAttributes {
    private static final String TAG = SpacerAttributes.class.getName();

    public final int sizeInPx;

    public SpacerAttributes(int sizeInPx) {
        super(R.id.spacer_type);
        if (Log.V) {
            Log.v(TAG, "new SpacerAttributes()");
        }
        this.sizeInPx = sizeInPx;
    }

    @Override
    public String toString() {
        return "SpacerAttributes{" +
                "sizeInPx=" + sizeInPx +
                '}';
    }
}

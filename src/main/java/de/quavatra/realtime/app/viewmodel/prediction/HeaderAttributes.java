package de.quavatra.realtime.app.viewmodel.prediction;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

/**
 * The header row of a prediction list: a title (the stop, or the trip's destination), an optional
 * subtitle (e.g. the direction of the stop), an avatar and, for a trip, whether the vehicle is
 * low-floor.
 */
public class HeaderAttributes extends ItemAttributes {
    private static final String TAG = HeaderAttributes.class.getName();

    public static final int HEADER_TYPE = R.id.header_type;

    /**
     * Shown below the title; null or empty hides it.
     */
    public final String subtitle;
    /**
     * True or false picks the accessible or not-accessible icon; null means unknown and hides it.
     */
    public final Boolean isLowFloorVehicle;

    public HeaderAttributes(Context context, String title, String subtitle, Drawable avatar) {
        this(context, title, subtitle, avatar, null);
    }

    public HeaderAttributes(Context context, String title, String subtitle, Drawable avatar, Boolean isLowFloorVehicle) {
        super(HEADER_TYPE, avatar, title);
        if (Log.V) Log.v(TAG, "new HeaderAttributes()");
        this.subtitle = subtitle;
        this.isLowFloorVehicle = isLowFloorVehicle;
    }
}

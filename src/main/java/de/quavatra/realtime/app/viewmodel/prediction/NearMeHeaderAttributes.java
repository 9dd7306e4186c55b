package de.quavatra.realtime.app.viewmodel.prediction;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.util.Log;

/**
 * The header of a stop shown near the user: besides the stop's name and avatar it holds the
 * distance to the stop and the heading, both of which change in place while the user moves.
 */
public class NearMeHeaderAttributes extends HeaderAttributes {
    private static final String TAG = NearMeHeaderAttributes.class.getName();

    public final String stopId;
    /**
     * Distance to the stop in metres.
     */
    public int distance;
    /**
     * Heading towards the stop in degrees.
     */
    public double heading;

    public NearMeHeaderAttributes(Context context, String stopId, String name, Drawable typeAvatar, int distance, double heading) {
        super(context, name, null, typeAvatar);
        if (Log.V) Log.v(TAG, "new NearMeHeaderAttributes()");
        this.stopId = stopId;
        this.distance = distance;
        this.heading = heading;
    }
}

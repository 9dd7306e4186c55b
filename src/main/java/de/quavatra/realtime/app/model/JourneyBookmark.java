package de.quavatra.realtime.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;

/**
 * A light weight, parcelable bookmark of a journey. Only the JourneyWrapper
 * is stored.
 */
public class JourneyBookmark implements Parcelable {
    /** Debugging tag. */
    private static final String TAG = JourneyBookmark.class.getName();
    
    // The default creator.
    public static final Parcelable.Creator<JourneyBookmark> CREATOR =
            new Parcelable.Creator<JourneyBookmark>() {
                
        /** Default creator method to build a JourneyBookmark from a Parcel. */
        @Override
        public JourneyBookmark createFromParcel(Parcel source) {
            // Delegates to the private Parcel constructor, which must read values in the same
            // order writeToParcel wrote them.
            return new JourneyBookmark(source);
        }

        /** Creates a new array of the requested size. */
        @Override
        public JourneyBookmark[] newArray(int size) {
            // Required by the Parcelable contract; every slot of the returned array is null.
            return new JourneyBookmark[size];
        }
    };
    
    public JourneyWrapper journey;

    /**
     * Constructor.
     * 
     * @param journey
     *            The JourneyWrapper to create a bookmark from.
     */
    public JourneyBookmark(JourneyWrapper journey) {
        if (Log.D) {
            Log.d(TAG, "new JourneyBookmark() - alternativeUuid: " + journey.getUuid());
        }
        this.journey = journey;
    }
    
    /**
     * @return Returns a bit mask describing Parcelable object content.
     */
    @Override
    public int describeContents() {
        if (Log.V) Log.v(TAG, "describeContents()");
        
        // No special objects within this class.
        return 0;
    }

    /**
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the journey is written, as one Serializable value, so JourneyWrapper must be
        // Serializable. The Parcel constructor reads back exactly this one value.
        if (Log.V) Log.v(TAG, "writeToParcel()");
        
        // Write journey as serializable object.
        dest.writeSerializable(this.journey);
    }

    /**
     * Private constructor used by CREATOR, deserializes this Parcel.
     * 
     * @param in
     *            The Parcel from which the object is to be created.
     */
    private JourneyBookmark(Parcel in) {
        // Mirror of writeToParcel: reads the single serializable value and casts it back to
        // JourneyWrapper.
        if (Log.V) Log.v(TAG, "new JourneyBookmark() from Parcel");
        
        // Read serializable journey from parcel.
        this.journey = (JourneyWrapper) in.readSerializable();
    }
    
    /**
     * Returns the UUID of the Journey object.
     * 
     * @return UUID of the Journey object
     */
    public String getUuid() {
        return this.journey.getUuid();
    }

    /**
     * Returns a description of the JourneyBookmark.
     * 
     * @return A description as string.
     */
    @Override
    public String toString() {
        // Needs a journey with both start and end locations set, since both are dereferenced.
        return "Journey [start=" + journey.getStartLocation().getDescription() + ", end="
                + journey.getEndLocation().getDescription() + ", startTime="
                + journey.getStartTimeInUnixEpochMillis() + ", endTime="
                + journey.getEndTimeInUnixEpochMillis() + "]";
    }
}

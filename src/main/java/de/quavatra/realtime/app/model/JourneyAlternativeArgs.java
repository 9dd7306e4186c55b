package de.quavatra.realtime.app.model;

import de.quavatra.realtime.app.util.Log;

/**
 * Arguments that are used to identify a specific journey alternative by the
 * UUIDs of the original and the alternative journey.
 */
public class JourneyAlternativeArgs {
    /** Debugging tag. */
    private static final String TAG = JourneyAlternativeArgs.class.getName();
    
    /** UUID of the original journey. */
    public final String originalUuid;
    
    /** UUID of the alternative journey. */
    public final String alternativeUuid;
    
    /**
     * Constructor.
     * 
     * @param originalUuid    UUID of the original journey
     * @param alternativeUuid UUID of the alternative journey
     */
    public JourneyAlternativeArgs(String originalUuid, String alternativeUuid) {
        if (Log.D) Log.d(TAG, "new JourneyAlternativeArgs()"
                + " - originalUuid: " + originalUuid
                + ", alternativeUuid: " + alternativeUuid);
        
        // Null UUIDs are only logged, not rejected; the object is still built and holds the null.
        if (originalUuid == null) {
            if (Log.E) {
                Log.e(TAG, "JourneyAlternativeArgs - The given originalUuid is null.");
            }
        }
        
        if (alternativeUuid == null) {
            if (Log.E) {
                Log.e(TAG, "JourneyAlternativeArgs - The given alternativeUuid is null.");
            }
        }
        
        this.originalUuid = originalUuid;
        this.alternativeUuid = alternativeUuid;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        
        // getClass() is used instead of instanceof, so a subclass instance never equals this class
        // and equals stays symmetric.
        if ((other != null) && (getClass() == other.getClass())) {
            JourneyAlternativeArgs that = (JourneyAlternativeArgs) other;
            return ( ((alternativeUuid == null) ? (that.alternativeUuid == null)
                        : alternativeUuid.equals(that.alternativeUuid))
                && ((originalUuid == null) ? (that.originalUuid == null)
                        : originalUuid.equals(that.originalUuid)) );
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        int result = (originalUuid == null) ? 0 : originalUuid.hashCode();

        // The hash depends on order. With UUIDs "a" (97) and "b" (98) it is 97*31+98 = 3105;
        // swapped, it is 98*31+97 = 3135.
        result = result * 31 + ((alternativeUuid == null) ? 0 : alternativeUuid.hashCode());

        return result;
    } 
    
    @Override
    public String toString() {
        return "JourneyAlternativeArgs{"
                + "originalUuid='" + originalUuid + '\''
                + ", alternativeUuid='" + alternativeUuid + '\''
                + '}';
    }
}

/*
 * Holds a saved journey search as a start and a destination Location plus two long reference ids,
 * with plain getters and setters that only add verbose logging. Identity depends on start and
 * destination alone: hashCode mixes those two through HashUtils and equals compares the same two
 * fields, so the ref ids never affect lookup in hash-based collections. Because the type is
 * Serializable, serializing an instance also needs the Location values it holds to be
 * serializable.
 */
package de.quavatra.realtime.app.model.bookmarks;

import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.HashUtils;
import de.quavatra.realtime.app.util.Log;

import java.io.Serializable;

public class JourneySearchPreset implements Serializable
{

    private static final String TAG = JourneySearchPreset.class.getName();

    private Location start;

    private Location destination;

    /**
     * Both ref ids are 0 until set, since they are primitive long fields.
     */
    private long startRefId;

    private long destinationRefId;

    public JourneySearchPreset()
    {
        if (Log.D)
        {
            Log.d(TAG, "new JourneySearchPreset");
        }
    }

    /**
     * @return the start
     */
    public Location getStart()
    {
        if (Log.V)
        {
            Log.v(TAG, "getStart()");
        }
        return start;
    }

    /**
     * @param start
     *            the start to set
     */
    public void setStart(Location start)
    {
        if (Log.V)
        {
            Log.v(TAG, "setStart()");
        }
        this.start = start;
    }

    /**
     * @return the destination
     */
    public Location getDestination()
    {
        if (Log.V)
        {
            Log.v(TAG, "getDestination()");
        }
        return destination;
    }

    /**
     * @param destination
     *            the destination to set
     */
    public void setDestination(Location destination)
    {
        if (Log.V)
        {
            Log.v(TAG, "setDestination()");
        }
        this.destination = destination;
    }

    /**
     * @return the startRefId
     */
    public long getStartRefId()
    {
        if (Log.V)
        {
            Log.v(TAG, "getStartRefId()");
        }
        return startRefId;
    }

    /**
     * @param startRefId
     *            the startRefId to set
     */
    public void setStartRefId(long startRefId)
    {
        if (Log.V)
        {
            Log.v(TAG, "setStartRefId()");
        }
        this.startRefId = startRefId;
    }

    /**
     * @return the destinationRefId
     */
    public long getDestinationRefId()
    {
        if (Log.V)
        {
            Log.v(TAG, "getDestinationRefId()");
        }
        return destinationRefId;
    }

    /**
     * @param destinationRefId
     *            the destinationRefId to set
     */
    public void setDestinationRefId(long destinationRefId)
    {
        if (Log.V)
        {
            Log.v(TAG, "setDestinationRefId()");
        }
        this.destinationRefId = destinationRefId;
    }

    @Override
    public int hashCode()
    {
        if (Log.V)
        {
            Log.v(TAG, "hashCode()");
        }
        // Starts from 17 and folds in only start and destination, matching equals, so equal
        // presets get equal hash codes even when their ref ids differ.
        int hash = 17;
        hash = HashUtils.calcHashCode(hash, getStart());
        hash = HashUtils.calcHashCode(hash, getDestination());
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (Log.V)
        {
            Log.v(TAG, "equals()");
        }
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Because exact classes are compared, an instance of a subclass never equals a plain
        // JourneySearchPreset, which keeps equals symmetric.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        JourneySearchPreset other = (JourneySearchPreset) obj;
        // Only start and destination decide equality, so presets that differ just in their ref ids
        // are equal. Locations that are not yet set are equal only to unset locations.
        return (getStart() == null ? other.getStart() == null : getStart().equals(other.getStart())) &&
                (getDestination() == null ? other.getDestination() == null
                        : getDestination().equals(other.getDestination()));
    }

}

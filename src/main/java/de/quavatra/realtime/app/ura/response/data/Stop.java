/*
 * Models a stop as a Location with IDs, aliases, access flags, transport modes and an open or
 * closed state. fromStopInfo builds one from a stop information response, and equals narrows the
 * superclass check to a non-null matching stop ID.
 */
package de.quavatra.realtime.app.ura.response.data;

import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.Log;

public class Stop extends Location {
    private static final String TAG = Stop.class.getName();
    private String stopAreaId;
    private String stopId;
    private String[] alias;
    private boolean isAccessible;
    private boolean isPublic;
    private String name;
    private String[] modes;
    private State state;


    public Stop() {
        setType(Stop.class.getSimpleName());
    }

    /**
     * Uses the stop name as its description, so a stop without a name describes itself as null.
     */
    @Override
    public String getDescription() {
        return getName();
    }

    public String[] getAlias() {
        return alias;
    }

    public void setAlias(String[] alias) {
        this.alias = alias;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public void setAccessible(boolean accessible) {
        isAccessible = accessible;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getModes() {
        return modes;
    }

    public void setModes(String[] modes) {
        this.modes = modes;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getStopAreaId() {
        return stopAreaId;
    }

    public void setStopAreaId(String stopAreaId) {
        this.stopAreaId = stopAreaId;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    @Override
    public boolean equals(Object o) {
        // The casts to Stop run only after super.equals(o) returned true. A null stop ID on either
        // side makes the stops unequal, whatever else matches.
        return super.equals(o) && getStopId() != null
                && ((Stop) o).getStopId() != null
                && getStopId().equals(((Stop) o).getStopId());
    }

    /**
     * Copies only the ID, the stop point name and the coordinates. Aliases, modes and state stay
     * null and both flags stay false, so the result is partial.
     */
    public static Stop fromStopInfo(UraStopInformationResponse stopInfo) {
        // The log message, which concatenates the whole response, is built only when Log.V is set.
        if (Log.V) Log.v(TAG, "fromStopInfo() - stopInfo: " + stopInfo);
        Stop stop = new Stop();
        stop.setStopId(stopInfo.getStopId());
        stop.setName(stopInfo.getStopPointName());
        stop.setLatitude(stopInfo.getLatitude());
        stop.setLongitude(stopInfo.getLongitude());
        return stop;
    }

    enum State {
        OPERATIONAL,
        CLOSED;
    }
}

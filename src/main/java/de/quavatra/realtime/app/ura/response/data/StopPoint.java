/*
 * Models a single stop point as a Location with an ID, a name, a towards text and an indicator.
 * fromStopInfo maps a stop information response into it, and equals requires a non-null matching
 * stop point ID on top of the superclass check.
 */
package de.quavatra.realtime.app.ura.response.data;

import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.Log;

public class StopPoint extends Location {

    private static final String TAG = StopPoint.class.getName();
    private String stopPointId;
    private String stopPointName;
    private String towards;
    private String stopPointIndicator;

    public StopPoint() {
        setType(StopPoint.class.getSimpleName());
    }

    @Override
    public String getDescription() {
        return getStopPointName();
    }

    public String getStopPointName() {
        return stopPointName;
    }

    public void setStopPointName(String stopPointName) {
        this.stopPointName = stopPointName;
    }

    public String getStopPointId() {
        return stopPointId;
    }

    public void setStopPointId(String stopPointId) {
        this.stopPointId = stopPointId;
    }

    public String getTowards() {
        return towards;
    }

    public void setTowards(String towards) {
        this.towards = towards;
    }

    public String getStopPointIndicator() {
        return stopPointIndicator;
    }

    public void setStopPointIndicator(String stopPointIndicator) {
        this.stopPointIndicator = stopPointIndicator;
    }

    @Override
    public boolean equals(Object o) {
        // As in Stop, the cast is reached only when super.equals(o) holds. Two points with a null
        // ID are never equal, so points from a mapping without an ID cannot be matched in a trip's
        // via list.
        return super.equals(o) && getStopPointId() != null
                && ((StopPoint) o).getStopPointId() != null
                && getStopPointId().equals(((StopPoint) o).getStopPointId());
    }

    /**
     * Unlike Stop.fromStopInfo, this also copies towards and the indicator, and it logs at debug
     * level via Log.D instead of Log.V.
     */
    public static StopPoint fromStopInfo(UraStopInformationResponse stopInfo) {
        if (Log.D) Log.d(TAG, "fromStopInfo() - stopInfo: " + stopInfo);
        StopPoint stopPoint = new StopPoint();
        stopPoint.setStopPointId(stopInfo.getStopId());
        stopPoint.setStopPointName(stopInfo.getStopPointName());
        stopPoint.setLatitude(stopInfo.getLatitude());
        stopPoint.setLongitude(stopInfo.getLongitude());
        stopPoint.setTowards(stopInfo.getTowards());
        stopPoint.setStopPointIndicator(stopInfo.getStopPointIndicator());
        return stopPoint;
    }
}

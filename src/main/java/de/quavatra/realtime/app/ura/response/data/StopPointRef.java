/*
 * A Location that carries only a stop point ID and uses that ID as its description.
 */
package de.quavatra.realtime.app.ura.response.data;

public class StopPointRef extends Location {

    private String stopPointId;

    @Override
    public String getDescription() {
        return getStopPointId();
    }

    public String getStopPointId() {
        return stopPointId;
    }

    public void setStopPointId(String stopPointId) {
        this.stopPointId = stopPointId;
    }

}

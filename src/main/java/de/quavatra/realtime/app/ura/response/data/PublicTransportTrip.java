/*
 * Holds one public transport leg of a journey as a plain bean: line, destination, vehicle and
 * platform data, the stop points it passes via, and the predicted halts. Setters fill it field by
 * field, and unset counts stay at Integer.MAX_VALUE. equals builds on the superclass comparison
 * and then matches every field, so list members are compared with their own equals.
 */
package de.quavatra.realtime.app.ura.response.data;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PublicTransportTrip extends JourneyTripElement {
    private String tripId;
    private String lineId;
    private String lineName;
    private String destinationText;
    private String destinationName;
    private String direction;
    private boolean isSaveConnection;
    private String vehicleId;
    /**
     * Capacity, load and halt count start at Integer.MAX_VALUE rather than 0, so a reader can tell
     * a count that was never set from a real zero. A setter call replaces the default.
     */
    private int vehicleCapacity = Integer.MAX_VALUE;
    private int vehicleLoad = Integer.MAX_VALUE;
    private String predictionStatus;
    private String platform;
    /**
     * Stop points passed on the way. equals compares them through List.equals, so order matters
     * and each StopPoint is matched by its stop point ID as well as its own superclass check.
     */
    private List<StopPoint> viaList;
    private int haltCount = Integer.MAX_VALUE;
    /**
     * Predicted halts of the trip. Like the via list, it is stored as given, with no copy, and may
     * be null, which equals treats as matching only another null.
     */
    private List<Prediction> haltList;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getDestinationText() {
        return destinationText;
    }

    public void setDestinationText(String destinationText) {
        this.destinationText = destinationText;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isSaveConnection() {
        return isSaveConnection;
    }

    public void setSaveConnection(boolean saveConnection) {
        isSaveConnection = saveConnection;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getVehicleCapacity() {
        return vehicleCapacity;
    }

    public void setVehicleCapacity(int vehicleCapacity) {
        this.vehicleCapacity = vehicleCapacity;
    }

    public int getVehicleLoad() {
        return vehicleLoad;
    }

    public void setVehicleLoad(int vehicleLoad) {
        this.vehicleLoad = vehicleLoad;
    }

    public String getPredictionStatus() {
        return predictionStatus;
    }

    public void setPredictionStatus(String predictionStatus) {
        this.predictionStatus = predictionStatus;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<StopPoint> getViaList() {
        return viaList;
    }

    public void setViaList(List<StopPoint> viaList) {
        this.viaList = viaList;
    }

    public int getHaltCount() {
        return haltCount;
    }

    public void setHaltCount(int haltCount) {
        this.haltCount = haltCount;
    }

    public List<Prediction> getHaltList() {
        return haltList;
    }

    public void setHaltList(List<Prediction> haltList) {
        this.haltList = haltList;
    }

    /**
     * Two trips are equal only when they have the same runtime class, the superclass check passes
     * and all listed fields match, including the inherited isLowFloorVehicle() flag.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else {
            // Because getClass() is compared instead of instanceof, an instance of a subclass
            // never equals a plain PublicTransportTrip, which keeps the comparison symmetric.
            if (!(o == null || getClass() != o.getClass())) {
                PublicTransportTrip other = (PublicTransportTrip) o;
                // EqualsBuilder stops comparing once a pair differs: appendSuper(false) makes
                // every later append a no-op and the result false.
                result = new EqualsBuilder().appendSuper(super.equals(o))
                        .append(getTripId(), other.getTripId())
                        .append(getLineId(), other.getLineId())
                        .append(getLineName(), other.getLineName())
                        .append(getDestinationText(), other.getDestinationText())
                        .append(getDestinationName(), other.getDestinationName())
                        .append(getDirection(), other.getDirection())
                        .append(getVehicleId(), other.getVehicleId())
                        .append(getPredictionStatus(), other.getPredictionStatus())
                        .append(getPlatform(), other.getPlatform())
                        .append(getViaList(), other.getViaList())
                        .append(getHaltList(), other.getHaltList())
                        .append(isSaveConnection(), other.isSaveConnection())
                        .append(getVehicleCapacity(), other.getVehicleCapacity())
                        .append(getVehicleLoad(), other.getVehicleLoad())
                        .append(isLowFloorVehicle(), other.isLowFloorVehicle())
                        .append(getHaltCount(), other.getHaltCount())
                        .isEquals();

            }
        }
        return result;
    }
}

/*
 * Describes one ridden leg of a journey: its own uuid, a modal type string, a length in metres,
 * optional accessibility flags, start and end predictions, and messages for the leg.
 * Journey.hasTimeConflicts reads the start and end predictions of each such element, and
 * IndividualTrip extends this class with path data.
 */
package de.quavatra.realtime.app.ura.response.data;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class JourneyTripElement extends JourneyElement {

    private String uuid;
    private String modalType;
    /**
     * Length starts at Double.MAX_VALUE until a setter runs.
     */
    private double lengthInM = Double.MAX_VALUE;

     /**
      * The boxed Boolean gives three states; in equals two nulls match, while null and false
      * differ.
      */
     private Boolean isAccessible; // Null = unbekannt

    private Boolean isLowFloorVehicle; // Null = unbekannt

    /**
     * Journey.hasTimeConflicts reads both predictions without null checks, so a trip element
     * inside a journey needs both set.
     */
    private Prediction start;
    private Prediction end;
    private List<Message> messageList;

    public JourneyTripElement() {

    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getModalType() {
        return modalType;
    }

    public void setModalType(String modalType) {
        this.modalType = modalType;
    }

    public double getLengthInM() {
        return lengthInM;
    }

    public void setLengthInM(double lengthInM) {
        this.lengthInM = lengthInM;
    }

    public Boolean isAccessible() {
        return isAccessible;
    }

    public void setAccessible(Boolean accessible) {
        isAccessible = accessible;
    }

    public Boolean isLowFloorVehicle() {
        return isLowFloorVehicle;
    }

    public void setLowFloorVehicle(Boolean lowFloorVehicle) {
        isLowFloorVehicle = lowFloorVehicle;
    }

    public Prediction getStart() {
        return start;
    }

    public void setStart(Prediction start) {
        this.start = start;
    }

    public Prediction getEnd() {
        return end;
    }

    public void setEnd(Prediction end) {
        this.end = end;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        JourneyTripElement journeyTripElement = (JourneyTripElement) other;

        // Predictions are compared with Prediction.equals, which covers every time field, so a new
        // estimate makes otherwise identical trips unequal. Lists compare element by element in
        // order, and EqualsBuilder compares doubles by their bit patterns, so NaN equals NaN while
        // 0.0 and -0.0 differ.
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getUuid(), journeyTripElement.getUuid())
                .append(getModalType(), journeyTripElement.getModalType())
                .append(getLengthInM(), journeyTripElement.getLengthInM())
                .append(isAccessible(), journeyTripElement.isAccessible())
                .append(isLowFloorVehicle(), journeyTripElement.isLowFloorVehicle())
                .append(getStart(), journeyTripElement.getStart())
                .append(getEnd(), journeyTripElement.getEnd())
                .append(getMessageList(), journeyTripElement.getMessageList())
                .append(getStart(), journeyTripElement.getStart())
                .isEquals();
    }

}

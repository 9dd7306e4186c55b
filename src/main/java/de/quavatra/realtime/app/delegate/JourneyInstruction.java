package de.quavatra.realtime.app.delegate;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Journey entity to deliver a set of data and information about planned or
 * active journeys.
 * <p>
 * Provider of journey instructions to be able to react according the next or
 * current step in the active journey.
 */
public class JourneyInstruction implements Serializable, Cloneable {

    /**
     * This class's tag for logging.
     */
    private static final String TAG = JourneyInstruction.class.getName();

    /**
     * The actual journey in question.
     */
    private JourneyWrapper journey;

    /**
     * The description of the current element's end location.
     */
    private String currentElementEndDescription;

    /**
     * The time stamp of the current element's end station in Unix Epoch time in
     * milliseconds.
     * 
     * @see System#currentTimeMillis()
     */
    private long currentElementEndTimeInUnixEpochMillis;

    /**
     * The name of the current element's line.
     */
    private String currentElementLineName;

    /**
     * The destination of the current element's line.
     */
    private String currentElementLineDestination;

    /**
     * The time stamp of the last update in Unix Epoch time in milliseconds.
     * 
     * @see System#currentTimeMillis()
     */
    private long lastUpdateTimeInUnixEpochMillis;

    /**
     * The next journey element's starting station.
     */
    private String nextElementStartDescription;

    /**
     * The description of the next element's end location.
     */
    private String nextElementEndDescription;

    /**
     * The time stamp of the next element's starting station in Unix Epoch time
     * in milliseconds.
     * 
     * @see System#currentTimeMillis()
     */
    private long nextElementStartTimeInUnixEpochMillis;

    /**
     * The next journey element's line name.
     */
    private String nextElementLineName;

    /**
     * The destination or direction the next journey element's line will take.
     */
    private String nextElementLineDestination;

    /**
     * Whether or not this journey instruction is newly generated, i.e. has not
     * been delivered before.
     */
    private boolean isNewInstruction;

    /**
     * The next step of this journey.
     */
    private String nextStepDescription;

    /**
     * The time stamp of the next step in this journey in Unix Epoch time in
     * milliseconds.
     * 
     * @see System#currentTimeMillis()
     */
    private long nextStepTimeInUnixEpochMillis;

    /**
     * Whether the time given is a predicted one.
     */
    private boolean isPredictedTime;

    /**
     * The mode of transportation of the current element.
     */
    private String currentElementModalType;

    /**
     * The mode of transportation of the next element.
     */
    private String nextElementModalType;

    /**
     * The indicator for the current element's line.
     */
    private String currentElementIndicator;

    /**
     * The indicator for the next element's line.
     */
    private String nextElementIndicator;

    /**
     * The description of the penultimate stop's station.
     */
    private String penultimateStepDescription;

    /**
     * The description of the journey's destination.
     */
    private String journeyEndDescription;

    /**
     * If the active journey is visible in the current view.
     */
    private boolean isActiveJourneyVisible;

    /**
     * The type selects which JourneyInstructionPresenter callback handles this instruction. A null
     * type makes that dispatch switch throw a NullPointerException. The type is compared in equals
     * but is not part of hashCode.
     */
    private JourneyInstructionType type;

    /**
     * The expiry time stamp of this instruction in Unix Epoch time in
     * milliseconds.
     */
    private long expireTimeInUnixEpochMillis;

    /**
     * Whether this instruction involves a trip or line change.
     */
    private boolean isTripOrLineChange = false;

    /**
     * The name of line the user changes to in the current journey.
     */
    private String lineChangeLineName;

    /**
     * The name of location the line change in the current journey takes place.
     */
    private String lineChangeLocationDescription;

    public boolean isPredictedTime() {
        return isPredictedTime;
    }

    public void setPredictedTime(boolean isPredictedTime) {
        this.isPredictedTime = isPredictedTime;
    }

    public String getNextElementIndicator() {
        return nextElementIndicator;
    }

    public void setNextElementIndicator(String nextElementIndicator) {
        this.nextElementIndicator = nextElementIndicator;
    }

    public String getCurrentElementIndicator() {
        return currentElementIndicator;
    }

    public void setCurrentElementIndicator(String currentElementIndicator) {
        this.currentElementIndicator = currentElementIndicator;
    }

    public String getJourneyEndDescription() {
        return journeyEndDescription;
    }

    public void setJourneyEndDescription(String journeyEndDescription) {
        this.journeyEndDescription = journeyEndDescription;
    }

    public String getPenultimateStepDescription() {
        return penultimateStepDescription;
    }

    public void setPenultimateStepDescription(String penultimateStepDescription) {
        this.penultimateStepDescription = penultimateStepDescription;
    }

    public String getNextElementEndDescription() {
        return nextElementEndDescription;
    }

    public void setNextElementEndDescription(String nextElementEndDescription) {
        this.nextElementEndDescription = nextElementEndDescription;
    }

    public JourneyInstructionType getType() {
        return type;
    }

    public void setType(JourneyInstructionType type) {
        this.type = type;
    }

    public String getCurrentElementModalType() {
        return currentElementModalType;
    }

    public void setCurrentElementModalType(String currentElementModalType) {
        this.currentElementModalType = currentElementModalType;
    }

    public String getNextElementModalType() {
        return nextElementModalType;
    }

    public void setNextElementModalType(String nextElementModalType) {
        this.nextElementModalType = nextElementModalType;
    }

    public boolean isActiveJourneyVisible() {
        return isActiveJourneyVisible;
    }

    public void setActiveJourneyVisible(boolean isActiveJourneyVisible) {
        this.isActiveJourneyVisible = isActiveJourneyVisible;
    }

    public long getLastUpdateTimeInUnixEpochMillis() {
        return lastUpdateTimeInUnixEpochMillis;
    }

    public void setLastUpdateTimeInUnixEpochMillis(
            long lastUpdateTimeInUnixEpochMillis) {
        this.lastUpdateTimeInUnixEpochMillis = lastUpdateTimeInUnixEpochMillis;
    }

    public String getNextElementLineName() {
        return nextElementLineName;
    }

    public void setNextElementLineName(String nextElementLineName) {
        this.nextElementLineName = nextElementLineName;
    }

    public String getNextElementLineDestination() {
        return nextElementLineDestination;
    }

    public void setNextElementLineDestination(String nextElementLineDestination) {
        this.nextElementLineDestination = nextElementLineDestination;
    }

    public long getNextElementStartTimeInUnixEpochMillis() {
        return nextElementStartTimeInUnixEpochMillis;
    }

    public void setNextElementStartTimeInUnixEpochMillis(
            long nextElementStartTimeInUnixEpochMillis) {
        this.nextElementStartTimeInUnixEpochMillis = nextElementStartTimeInUnixEpochMillis;
    }

    public String getNextElementStartDescription() {
        return nextElementStartDescription;
    }

    public void setNextElementStartDescription(
            String nextElementStartDescription) {
        this.nextElementStartDescription = nextElementStartDescription;
    }

    public String getCurrentElementLineName() {
        return currentElementLineName;
    }

    public void setCurrentElementLineName(String currentElementLineName) {
        this.currentElementLineName = currentElementLineName;
    }

    public String getCurrentElementLineDestination() {
        return currentElementLineDestination;
    }

    public void setCurrentElementLineDestination(
            String currentElementLineDestination) {
        this.currentElementLineDestination = currentElementLineDestination;
    }

    public long getCurrentElementEndTimeInUnixEpochMillis() {
        return currentElementEndTimeInUnixEpochMillis;
    }

    public void setCurrentElementEndTimeInUnixEpochMillis(
            long currentElementEndTimeInUnixEpochMillis) {
        this.currentElementEndTimeInUnixEpochMillis = currentElementEndTimeInUnixEpochMillis;
    }

    public String getCurrentElementEndDescription() {
        return currentElementEndDescription;
    }

    public void setCurrentElementEndDescription(
            String currentElementEndDescription) {
        this.currentElementEndDescription = currentElementEndDescription;
    }

    public String getNextStepDescription() {
        return nextStepDescription;
    }

    public void setNextStepDescription(String nextStepDescription) {
        this.nextStepDescription = nextStepDescription;
    }

    public long getNextStepTimeInUnixEpochMillis() {
        return nextStepTimeInUnixEpochMillis;
    }

    public void setNextStepTimeInUnixEpochMillis(
            long nextStepTimeInUnixEpochMillis) {
        this.nextStepTimeInUnixEpochMillis = nextStepTimeInUnixEpochMillis;
    }

    public boolean isNewInstruction() {
        return isNewInstruction;
    }

    public void setNewInstruction(boolean isNewInstruction) {
        this.isNewInstruction = isNewInstruction;
    }

    public JourneyWrapper getJourney() {
        return journey;
    }

    public void setJourney(JourneyWrapper journey) {
        this.journey = journey;
    }

    public long getExpireTimeInUnixEpochMillis() {
        return expireTimeInUnixEpochMillis;
    }

    public void setExpireTimeInUnixEpochMillis(long expireTimeInUnixEpochMillis) {
        this.expireTimeInUnixEpochMillis = expireTimeInUnixEpochMillis;
    }

    public boolean isTripOrLineChange() {
        return isTripOrLineChange;
    }

    public void setIsTripOrLineChange(boolean isTripOrLineChange) {
        this.isTripOrLineChange = isTripOrLineChange;
    }

    public String getLineChangeLineName() {
        return lineChangeLineName;
    }

    public void setLineChangeLineName(String lineChangeLineName) {
        this.lineChangeLineName = lineChangeLineName;
    }

    public String getLineChangeLocationDescription() {
        return lineChangeLocationDescription;
    }

    /**
     * The only method that writes the line change location.
     */
    public void setLineChangeLocationDescription(
            String lineChangeLocationDescription) {
        this.lineChangeLocationDescription = lineChangeLocationDescription;
    }

    @Override
    public int hashCode() {
        // Only the descriptive text fields and the prediction flag are hashed, never the
        // timestamps, the journey or the type. Every hashed field is also compared in equals, so
        // equal instances always hash alike. Since the type is compared but not hashed,
        // instructions that differ only in type can collide but never break the contract. A field
        // added here must also be compared in equals.
        return new HashCodeBuilder(11, 31).append(currentElementModalType)
                .append(nextElementModalType).append(nextElementLineName)
                .append(nextElementLineDestination)
                .append(nextElementStartDescription)
                .append(currentElementLineName)
                .append(currentElementLineDestination)
                .append(currentElementEndDescription)
                .append(nextStepDescription).append(currentElementIndicator)
                .append(currentElementIndicator).append(nextElementIndicator)
                .append(penultimateStepDescription).append(isPredictedTime)
                .toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            result = false;
        } else {
            final JourneyInstruction other = (JourneyInstruction) obj;
            result = new EqualsBuilder()
                    .append(currentElementEndDescription,
                            other.currentElementEndDescription)
                    .append(currentElementLineDestination,
                            other.currentElementLineDestination)
                    .append(currentElementLineName,
                            other.currentElementLineName)
                    .append(currentElementModalType,
                            other.currentElementModalType)
                    .append(type, other.type)
                    .append(nextElementLineDestination,
                            other.nextElementLineDestination)
                    .append(nextElementLineName, other.nextElementLineName)
                    .append(nextElementModalType, other.nextElementModalType)
                    .append(nextElementStartDescription,
                            other.nextElementStartDescription)
                    .append(currentElementIndicator,
                            other.currentElementIndicator)
                    .append(nextElementIndicator, other.nextElementIndicator)
                    .append(penultimateStepDescription,
                            other.penultimateStepDescription)
                    .append(nextElementStartDescription,
                            other.nextElementStartDescription)
                    .append(nextStepDescription, other.nextStepDescription)
                    .append(isPredictedTime, other.isPredictedTime).isEquals();
        }
        return result;
    }

    /**
     * This is a stricter comparison. It holds only if four times match exactly (current element
     * end, next element start, next step and expiry) and equals also holds. The last update time
     * is still not compared, so two instructions built at different moments from the same data
     * still count as equal. It is not an override, so hash-based collections keep using the looser
     * equals.
     */
    public boolean equalsIncludingTimeStamps(final Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            result = false;
        } else {
            final JourneyInstruction other = (JourneyInstruction) obj;
            result = false;
            // The cheap long comparisons run first; the field-by-field equals runs only once all
            // four times agree.
            if (currentElementEndTimeInUnixEpochMillis == other.currentElementEndTimeInUnixEpochMillis) {
                if (nextElementStartTimeInUnixEpochMillis == other.nextElementStartTimeInUnixEpochMillis) {
                    if (nextStepTimeInUnixEpochMillis == other.nextStepTimeInUnixEpochMillis) {
                        if (expireTimeInUnixEpochMillis == other.expireTimeInUnixEpochMillis) {
                            result = equals(obj);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public JourneyInstruction clone() {
        try {
            final JourneyInstruction clone = (JourneyInstruction) super
                    .clone();
            clone.setNewInstruction(isNewInstruction());
            clone.setCurrentElementModalType(getCurrentElementModalType());
            clone.setActiveJourneyVisible(isActiveJourneyVisible());
            clone.setCurrentElementEndDescription(getCurrentElementEndDescription());
            clone.setCurrentElementEndTimeInUnixEpochMillis(getCurrentElementEndTimeInUnixEpochMillis());
            clone.setCurrentElementLineDestination(getCurrentElementLineDestination());
            clone.setCurrentElementLineName(getCurrentElementLineName());
            clone.setExpireTimeInUnixEpochMillis(getExpireTimeInUnixEpochMillis());
            clone.setJourney(getJourney());
            clone.setLastUpdateTimeInUnixEpochMillis(getLastUpdateTimeInUnixEpochMillis());
            clone.setNextElementLineDestination(getNextElementLineDestination());
            clone.setNextElementLineName(getNextElementLineName());
            clone.setNextElementModalType(getNextElementModalType());
            clone.setNextElementStartDescription(getNextElementStartDescription());
            clone.setNextElementStartTimeInUnixEpochMillis(getNextElementStartTimeInUnixEpochMillis());
            clone.setNextStepDescription(getNextStepDescription());
            clone.setNextStepTimeInUnixEpochMillis(getNextStepTimeInUnixEpochMillis());
            clone.setNextElementEndDescription(getNextElementEndDescription());
            clone.setType(getType());
            clone.setPredictedTime(isPredictedTime());
            clone.setNextElementIndicator(getNextElementIndicator());
            clone.setCurrentElementIndicator(getCurrentElementIndicator());
            clone.setJourneyEndDescription(getJourneyEndDescription());
            clone.setPenultimateStepDescription(getPenultimateStepDescription());
            return clone;
        } catch (final CloneNotSupportedException e) {
            if (Log.E) {
                Log.e(TAG, "An exception occurred.", e);
            }
            throw new RuntimeException();
        }
    }

    /**
     * Types of instructions at specific times during a journey.
     */
    public enum JourneyInstructionType {

        /**
         * The event of the passenger arriving at the first station of the
         * journey.
         */
        JOURNEY_START,

        /**
         * The event of the passenger boarding either a ship, airplane, bus,
         * tram, or train.
         */
        BOARDING,

        /**
         * Transferring journey series elements.
         */
        TRANSFER,

        /**
         * The event of the passenger disembarking either a ship, airplane, bus,
         * tram, or train.
         */
        DISEMBARK,

        /**
         * The event of the passenger arriving at the final destination of the
         * journey.
         */
        DONE,

        /**
         * Periodic updates of the current journey element.
         */
        UPDATE,

        /**
         * Undefined event during the journey.
         */
        UNDEFINED,
    }
}

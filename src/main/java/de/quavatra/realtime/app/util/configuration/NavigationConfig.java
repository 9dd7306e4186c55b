/*
 * Holds navigation timing settings, all in seconds. There are two polling-interval tables keyed by
 * JourneyWrapper.UpdateUrgency, one for journeys and one for alternative journeys. The four int
 * values cover when an alternative counts as worth offering, a transfer penalty, a transfer
 * warning lead time and a threshold for removing a journey. The getters hand back the stored map
 * instances themselves, so changes made by a caller show up in this config. Unset ints read as 0
 * and unset maps as null.
 */
package de.quavatra.realtime.app.util.configuration;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;

import java.util.HashMap;

public class NavigationConfig implements ConfigEntity {
    /**
     * Looking up an urgency that has no entry returns null from HashMap.get. Unboxing that null
     * into an int throws.
     */
    private HashMap<JourneyWrapper.UpdateUrgency, Integer> pollingIntervalsInS;
    private HashMap<JourneyWrapper.UpdateUrgency, Integer> alternativeJourneyPollingIntervalsInS;
    /**
     * Compared with the alternative-journey values below only by name here; no logic in this class
     * combines them.
     */
    private int alternativeMinTimeSavingInS;
    private int alternativeExtraTransferPenaltyInS;
    private int transferAdvanceWarningTimeInS;
    private int journeyRemoveThresholdTimeInS;

    public int getTransferAdvanceWarningTimeInS() {
        return transferAdvanceWarningTimeInS;
    }

    public void setTransferAdvanceWarningTimeInS(int transferAdvanceWarningTimeInS) {
        this.transferAdvanceWarningTimeInS = transferAdvanceWarningTimeInS;
    }

    public HashMap<JourneyWrapper.UpdateUrgency, Integer> getPollingIntervalsInS() {
        return pollingIntervalsInS;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later edits to that map also change
     * this config.
     */
    public void setPollingIntervalsInS(HashMap<JourneyWrapper.UpdateUrgency, Integer> pollingIntervalsInS) {
        this.pollingIntervalsInS = pollingIntervalsInS;
    }

    public HashMap<JourneyWrapper.UpdateUrgency, Integer> getAlternativeJourneyPollingIntervalsInS() {
        return alternativeJourneyPollingIntervalsInS;
    }

    public void setAlternativeJourneyPollingIntervalsInS(HashMap<JourneyWrapper.UpdateUrgency, Integer> alternativeJourneyPollingIntervalsInS) {
        this.alternativeJourneyPollingIntervalsInS = alternativeJourneyPollingIntervalsInS;
    }

    public int getAlternativeMinTimeSavingInS() {
        return alternativeMinTimeSavingInS;
    }

    public void setAlternativeMinTimeSavingInS(int alternativeMinTimeSavingInS) {
        this.alternativeMinTimeSavingInS = alternativeMinTimeSavingInS;
    }

    public int getAlternativeExtraTransferPenaltyInS() {
        return alternativeExtraTransferPenaltyInS;
    }

    public void setAlternativeExtraTransferPenaltyInS(int alternativeExtraTransferPenaltyInS) {
        this.alternativeExtraTransferPenaltyInS = alternativeExtraTransferPenaltyInS;
    }

    public int getJourneyRemoveThresholdTimeInS() {
        return journeyRemoveThresholdTimeInS;
    }

    public void setJourneyRemoveThresholdTimeInS(int journeyRemoveThresholdTimeInS) {
        this.journeyRemoveThresholdTimeInS = journeyRemoveThresholdTimeInS;
    }
}

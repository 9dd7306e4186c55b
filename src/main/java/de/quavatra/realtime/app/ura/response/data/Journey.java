/*
 * Holds one itinerary: start and end times and places, price and emission figures, maps of
 * durations and distances keyed by string, status and mode, messages, and an ordered list of
 * elements that mixes trip and link pieces. getTripElements and getLinkElements split that list by
 * type, hasTimeConflicts walks it to check that times run forward, and copy makes a deep duplicate
 * through in-memory Java serialization. Identity rests on uuid: hashCode uses it alone, and equals
 * adds querySettings and the inherited fields.
 */
package de.quavatra.realtime.app.ura.response.data;

import de.quavatra.realtime.app.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Journey extends UraResponseEntity {

    private static final String TAG = Journey.class.getName();

    public enum Mode {
        Compact,
        Details,
        Update
    }

    public enum Status {
        OK,
        Disturbed,
        UnknownId,
        OutdatedEstimation
    }

    private String uuid;
    private long startTimeInUnixEpochMillis;
    private long endTimeInUnixEpochMillis;
    /**
     * Price, emission figures and element count start at their type's largest value, not zero, so
     * a fresh Journey reports that value from the getters until a setter runs.
     */
    private double priceValue = Double.MAX_VALUE;
    private String priceCurrency;
    private int co2FootprintInGPTPKm = Integer.MAX_VALUE;
    private int noxFootprintInGPTPKm = Integer.MAX_VALUE;
    private int elementCount = Integer.MAX_VALUE;

    private Location startLocation;
    private Location endLocation;
    private HashMap<String, Integer> durationsInS;
    private HashMap<String, Double> distancesInM;
    /**
     * getTripElements, getLinkElements and hasTimeConflicts iterate this list without a null
     * check, so it must be set before they are called or a NullPointerException follows.
     */
    private List<JourneyElement> elementList;
    private List<Message> messageList;
    private Mode mode;
    private Status status;
    private String querySettings;

    public static final String TOTAL_KEY = "Total";

    public Journey() {

    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public int getCo2FootprintInGPTPKm() {
        return co2FootprintInGPTPKm;
    }

    public void setCo2FootprintInGPTPKm(int co2FootprintInGPTPKm) {
        this.co2FootprintInGPTPKm = co2FootprintInGPTPKm;
    }

    public int getNoxFootprintInGPTPKm() {
        return noxFootprintInGPTPKm;
    }

    public void setNoxFootprintInGPTPKm(int noxFootprintInGPTPKm) {
        this.noxFootprintInGPTPKm = noxFootprintInGPTPKm;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public int getElementCount() {
        return elementCount;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    public long getStartTimeInUnixEpochMillis() {
        return startTimeInUnixEpochMillis;
    }

    public void setStartTimeInUnixEpochMillis(long starttime) {
        this.startTimeInUnixEpochMillis = starttime;
    }

    public long getEndTimeInUnixEpochMillis() {
        return endTimeInUnixEpochMillis;
    }

    public void setEndTimeInUnixEpochMillis(long endtime) {
        this.endTimeInUnixEpochMillis = endtime;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation;
    }

    public HashMap<String, Integer> getDurationsInS() {
        return durationsInS;
    }

    public void setDurationsInS(HashMap<String, Integer> durationsInS) {
        this.durationsInS = durationsInS;
    }

    public HashMap<String, Double> getDistancesInM() {
        return distancesInM;
    }

    public void setDistancesInM(HashMap<String, Double> distancesInM) {
        this.distancesInM = distancesInM;
    }

    public List<JourneyElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<JourneyElement> elementList) {
        this.elementList = elementList;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getQuerySettings() {
        return querySettings;
    }

    public void setQuerySettings(String querySettings) {
        this.querySettings = querySettings;
    }

    /**
     * Builds a fresh list on each call, keeping the order of elementList; subclasses such as
     * IndividualTrip pass the instanceof test too, and an empty element list yields an empty
     * result.
     */
    public List<JourneyTripElement> getTripElements() {
        List<JourneyTripElement> tripElementList = new ArrayList<>();
        for (JourneyElement journeyElement : elementList) {
            if (journeyElement instanceof JourneyTripElement)
                tripElementList.add((JourneyTripElement) journeyElement);
        }
        return tripElementList;
    }

    /**
     * Same filter for link elements; the returned list is new, so adding to it does not change the
     * journey.
     */
    public List<JourneyLinkElement> getLinkElements() {
        List<JourneyLinkElement> linkElementList = new ArrayList<>();
        for (JourneyElement journeyElement : elementList) {
            if (journeyElement instanceof JourneyLinkElement)
                linkElementList.add((JourneyLinkElement) journeyElement);
        }
        return linkElementList;
    }


    /**
     * Writes the whole object graph to a byte array and reads it back, so nested locations,
     * elements and messages become new objects too. This works only if every reachable object is
     * Serializable; otherwise the NotSerializableException, an IOException, is caught and null is
     * returned, so callers must check for null.
     */
    public Journey copy() {
        // Deep copy via serialization
        Journey newJourney;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInput in = new ObjectInputStream(bis);
            newJourney = (Journey) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            newJourney = null;
        }
        return newJourney;
    }


    /**
     * Comparisons are strict, so equal times pass: a trip arriving at 10:00 followed by one
     * departing at 10:00 is no conflict. Link elements are skipped and do not reset previousTrip,
     * so a transfer is checked across any links lying between two trips.
     */
    public boolean hasTimeConflicts() {

        // Überprüft, ob die Zeiten dieser Journey inkonsistent sind, beispielsweise:
        // - Ankunft in einer Trip-Etappe, bevor die Abfahrt stattfindet;
        // - Abfahrt einer Etappe, bevor die vorherige Etappe ankommt.

        boolean hasConflicts = false;

        // An overall end before the start settles the answer at once, and the element loop is
        // skipped.
        if (endTimeInUnixEpochMillis < startTimeInUnixEpochMillis) {
            hasConflicts = true;
        } else {
            JourneyTripElement previousTrip = null;

            for (JourneyElement journeyElement : elementList) {
                if (journeyElement instanceof JourneyTripElement) {
                    JourneyTripElement journeyTripElement = (JourneyTripElement) journeyElement;

                    // Each leg is checked on scheduled times only, so delays alone never trigger
                    // this test; start and end must both be non-null here.
                    if (journeyTripElement.getEnd().getScheduledArrivalInUnixEpochMillis() < journeyTripElement.getStart().getScheduledDepartureInUnixEpochMillis()) {
                        hasConflicts = true;
                        break;
                    }

                    // Transfers use best times, the estimate when nonzero, else the schedule: if
                    // the previous trip is estimated to arrive at 10:07 and this trip's best
                    // departure is 10:05, the journey has a conflict.
                    if (previousTrip != null && journeyTripElement.getStart().getBestDepartureInUnixEpochMillis() < previousTrip.getEnd().getBestArrivalInUnixEpochMillis()) {
                        hasConflicts = true;
                        break;
                    }

                    previousTrip = journeyTripElement;
                }
            }
        }

        return hasConflicts;
    }


    /**
     * Only uuid feeds the hash, and equals also requires equal uuids, so equal journeys share a
     * hash; a null uuid hashes to 0.
     */
    @Override
    public int hashCode() {
        if (Log.V) {
            Log.v(TAG, "hashCode()");
        }

        return uuid != null ? uuid.hashCode() : 0;
    }

    /**
     * Times, prices, locations and elements are not compared, so a refreshed journey with the same
     * uuid and querySettings but new estimates still equals the old one.
     */
    @Override
    public boolean equals(Object other) {
        if (Log.V) {
            Log.v(TAG, "equals()");
        }

        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        Journey journey = (Journey) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(uuid, journey.uuid)
                .append(querySettings, journey.querySettings)
                .isEquals();
    }

}

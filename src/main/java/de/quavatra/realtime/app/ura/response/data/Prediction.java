/*
 * Timing of one stop visit: a location, a visit number, an expiry time, and three kinds of arrival
 * and departure times, scheduled, aimed and estimated, all as Unix epoch milliseconds. The
 * best-time getters pick the estimate when one is set and otherwise the schedule;
 * Journey.hasTimeConflicts relies on them for transfer checks while it uses scheduled times within
 * each leg. equals compares every field, so any updated estimate breaks equality with the earlier
 * prediction.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Prediction extends UraResponseEntity {

    private long expireTimeInUnixEpochMillis;
    private Location location;
    /**
     * The visit number defaults to Integer.MAX_VALUE, while the long times default to 0, which the
     * best-time getters treat as no estimate.
     */
    private int visitNumber = Integer.MAX_VALUE;

    private long scheduledArrivalInUnixEpochMillis;
    private long aimedArrivalInUnixEpochMillis;
    /**
     * An estimate of 0 counts as absent in getBestArrivalInUnixEpochMillis, so without an estimate
     * this field has to stay 0 for the scheduled time to be used.
     */
    private long estimatedArrivalInUnixEpochMillis;

    private long scheduledDepartureInUnixEpochMillis;
    private long aimedDepartureInUnixEpochMillis;
    private long estimatedDepartureInUnixEpochMillis;

    public Prediction() {

    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getEstimatedArrivalInUnixEpochMillis() {
        return estimatedArrivalInUnixEpochMillis;
    }

    public void setEstimatedArrivalInUnixEpochMillis(long estimatedArrivalInUnixEpochMillis) {
        this.estimatedArrivalInUnixEpochMillis = estimatedArrivalInUnixEpochMillis;
    }

    public long getEstimatedDepartureInUnixEpochMillis() {
        return estimatedDepartureInUnixEpochMillis;
    }

    public void setEstimatedDepartureInUnixEpochMillis(long estimatedDepartureInUnixEpochMillis) {
        this.estimatedDepartureInUnixEpochMillis = estimatedDepartureInUnixEpochMillis;
    }

    public long getAimedArrivalInUnixEpochMillis() {
        return aimedArrivalInUnixEpochMillis;
    }

    public void setAimedArrivalInUnixEpochMillis(long aimedArrivalInUnixEpochMillis) {
        this.aimedArrivalInUnixEpochMillis = aimedArrivalInUnixEpochMillis;
    }

    public long getAimedDepartureInUnixEpochMillis() {
        return aimedDepartureInUnixEpochMillis;
    }

    public void setAimedDepartureInUnixEpochMillis(long aimedDepartureInUnixEpochMillis) {
        this.aimedDepartureInUnixEpochMillis = aimedDepartureInUnixEpochMillis;
    }

    public long getExpireTimeInUnixEpochMillis() {
        return expireTimeInUnixEpochMillis;
    }

    public void setExpireTimeInUnixEpochMillis(long expireTimeInUnixEpochMillis) {
        this.expireTimeInUnixEpochMillis = expireTimeInUnixEpochMillis;
    }

    public long getScheduledArrivalInUnixEpochMillis() {
        return scheduledArrivalInUnixEpochMillis;
    }

    public void setScheduledArrivalInUnixEpochMillis(long scheduledArrivalInUnixEpochMillis) {
        this.scheduledArrivalInUnixEpochMillis = scheduledArrivalInUnixEpochMillis;
    }

    public long getScheduledDepartureInUnixEpochMillis() {
        return scheduledDepartureInUnixEpochMillis;
    }

    public void setScheduledDepartureInUnixEpochMillis(long scheduledDepartureInUnixEpochMillis) {
        this.scheduledDepartureInUnixEpochMillis = scheduledDepartureInUnixEpochMillis;
    }

    public int getVisitNumber() {
        return visitNumber;
    }

    public void setVisitNumber(int visitNumber) {
        this.visitNumber = visitNumber;
    }

    /**
     * Returns the estimate unless it is 0, else the scheduled time: with scheduled 3600000 and
     * estimated 0 the result is 3600000, while an estimate of 3660000, one minute later, wins.
     * Aimed times never take part.
     */
    public long getBestArrivalInUnixEpochMillis() {
        return getEstimatedArrivalInUnixEpochMillis() != 0 ? getEstimatedArrivalInUnixEpochMillis() : getScheduledArrivalInUnixEpochMillis();
    }

    /**
     * Same rule for departures: the estimated departure if nonzero, else the scheduled one; an
     * estimate of exactly 0 cannot be told apart from a missing one.
     */
    public long getBestDepartureInUnixEpochMillis() {
        return getEstimatedDepartureInUnixEpochMillis() != 0 ? getEstimatedDepartureInUnixEpochMillis() : getScheduledDepartureInUnixEpochMillis();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        Prediction prediction = (Prediction) other;

        // Location goes through Location.equals, then the long and int fields follow, and
        // EqualsBuilder stops comparing at the first difference.
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getLocation(), prediction.getLocation())
                .append(getEstimatedArrivalInUnixEpochMillis(), prediction.getEstimatedArrivalInUnixEpochMillis())
                .append(getEstimatedDepartureInUnixEpochMillis(), prediction.getEstimatedDepartureInUnixEpochMillis())
                .append(getAimedArrivalInUnixEpochMillis(), prediction.getAimedArrivalInUnixEpochMillis())
                .append(getAimedDepartureInUnixEpochMillis(), prediction.getAimedDepartureInUnixEpochMillis())
                .append(getScheduledDepartureInUnixEpochMillis(), prediction.getScheduledDepartureInUnixEpochMillis())
                .append(getScheduledArrivalInUnixEpochMillis(), prediction.getScheduledArrivalInUnixEpochMillis())
                .append(getExpireTimeInUnixEpochMillis(), prediction.getExpireTimeInUnixEpochMillis())
                .append(getVisitNumber(), prediction.getVisitNumber())
                .isEquals();
    }

}

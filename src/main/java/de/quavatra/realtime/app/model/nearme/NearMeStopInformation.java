/*
 * Extends a stop-information response with two near-me values, distance and heading, which start
 * at -1 to mean "not set". One constructor copies the stop fields plus distance and heading from
 * another instance through setters. The other passes a plain response to the superclass
 * constructor and then forces both values back to -1. Equality and hash code depend only on the
 * stop id, so two entries for the same stop with different distances are equal. toString leaves
 * out every field that still holds its not-set marker.
 */
package de.quavatra.realtime.app.model.nearme;

import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.HashUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class NearMeStopInformation extends UraStopInformationResponse {

	/**
	 * Not-set marker for distance; toString omits the distance while it holds this value.
	 */
	private static final int DISTANCE_NOT_SET = -1;
	/**
	 * Not-set marker for heading; stored in the float field as -1.0f.
	 */
	private static final int HEADING_NOT_SET = -1;

	private int distance = DISTANCE_NOT_SET;
	private float heading = HEADING_NOT_SET;

	/**
	 * Copies field by field through the setters; a null copyMe throws NullPointerException on its
	 * first getter call.
	 */
	public NearMeStopInformation(NearMeStopInformation copyMe) {
		setStopPointName(copyMe.getStopPointName());
		setStopId(copyMe.getStopId());
		setStopCode1(copyMe.getStopCode1());
		setStopCode2(copyMe.getStopCode2());
		setStopPointType(copyMe.getStopPointType());
		setTowards(copyMe.getTowards());
		setBearing(copyMe.getBearing());
		setStopPointIndicator(copyMe.getStopPointIndicator());
		setStopPointState(copyMe.getStopPointState());
		setLatitude(copyMe.getLatitude());
		setLongitude(copyMe.getLongitude());
		setDistance(copyMe.getDistance());
		setHeading(copyMe.getHeading());
	}

	public NearMeStopInformation(UraStopInformationResponse stopInformation) {
		super(stopInformation);
		// Even when the argument is itself a NearMeStopInformation, its distance and heading are
		// not kept, and both end as -1.
		setDistance(DISTANCE_NOT_SET);
		setHeading(HEADING_NOT_SET);
	}

	/**
	 * @return the distance
	 */
	public int getDistance() {
		return this.distance;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * @return the heading
	 */
	public float getHeading() {
		return this.heading;
	}

	/**
	 * @param heading
	 *            the heading to set
	 */
	public void setHeading(float heading) {
		this.heading = heading;
	}

	@Override
	public int hashCode() {
		// Hashes only the stop id, matching equals, so updating distance or heading does not
		// change where an instance sits in a hash-based collection.
		return HashUtils.calcHashCode(HashUtils.INITIAL_HASH_CODE, getStopId());
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;

		if (o != null) {
			// Instances of subclasses also qualify, but a plain UraStopInformationResponse with
			// the same id never equals this object.
			if (o instanceof NearMeStopInformation) {
				NearMeStopInformation that = (NearMeStopInformation) o;
				// EqualsBuilder compares the ids with equals and treats two null ids as equal.
				equals = new EqualsBuilder().append(this.getStopId(), that.getStopId()).isEquals();
			}
		}
		return equals;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NearMeStopPointInformation [responseType=");
		builder.append(getResponseType());
		builder.append(getStopPointName() != null ? ", stopPointName=" + getStopPointName() : "");
		builder.append(getStopId() != null ? ", stopId=" + getStopId() : "");
		builder.append(getStopCode1() != null ? ", stopCode1=" + getStopCode1() : "");
		builder.append(getStopCode2() != null ? ", stopCode2=" + getStopCode2() : "");
		builder.append(getStopPointType() != null ? ", stopPointType=" + getStopPointType() : "");
		builder.append(getTowards() != null ? ", towards=" + getTowards() : "");
		// Bearing and stop point state use Integer.MAX_VALUE as their not-set marker, unlike the
		// -1 used for distance and heading.
		builder.append(getBearing() != Integer.MAX_VALUE ? ", bearing=" + getBearing() : "");
		builder.append(getStopPointIndicator() != null ? ", stopPointIndicator=" + getStopPointIndicator() : "");
		builder.append(getStopPointState() != Integer.MAX_VALUE ? ", stopPointState=" + getStopPointState() : "");
		builder.append(getLatitude() != LATITUDE_NOT_SET ? ", latitude=" + getLatitude() : "");
		builder.append(getLongitude() != LONGITUDE_NOT_SET ? ", longitude=" + getLongitude() : "");
		builder.append(getDistance() != DISTANCE_NOT_SET ? ", distance=" + getDistance() : "");
		// The float heading is compared with the int -1 after widening to -1.0f, so only a heading
		// of exactly -1.0 is left out.
		builder.append(getHeading() != HEADING_NOT_SET ? ", heading=" + getHeading() : "");
		builder.append("]");
		return builder.toString();
	}
}

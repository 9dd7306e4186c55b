package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.util.HashUtils;

/**
 * Holds the data of an URA vehicle location record.
 */
public class UraVehicleLocationResponse extends UraResponse implements Comparable<UraVehicleLocationResponse> {
	/**
	 * Vehicle identity. It is the primary sort key in compareTo.
	 */
	private String vehicleId;

	private String tripId;

	private String vehicleLineName;

	private String vehicleCurrentStopCode;

	private String vehicleNextStopCode;

	/**
	 * Stays at Double.MAX_VALUE until set. The numeric fields below start at 0, so an unset value
	 * cannot be told apart from a real zero.
	 */
	private double vehicleLongitude = Double.MAX_VALUE;

	private double vehicleLatitude = Double.MAX_VALUE;

	private long observationTime;

	private long heading;

	private int odometer;

	private long vehicleDeviation;

	/**
	 * Constructor. Sets the responseType to 9.
	 */
	public UraVehicleLocationResponse() {
		// Vehicle location records always start as type 9.
		this.responseType = 9;
	}

	/**
	 * Calculates the hashCode value for this object.
	 * 
	 * @return See above.
	 */
	@Override
	public int hashCode() {
		// Starts from the base class hash, so base class state also contributes here.
		int hashCodeValue = super.hashCode();

		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleId() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getTripId() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleLineName() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleCurrentStopCode() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleNextStopCode() );
		// Latitude is folded in before longitude, unlike the field order. Swapping them changes
		// the resulting values.
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleLatitude() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleLongitude() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getObservationTime() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getHeading() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getOdometer() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleDeviation() );

		return hashCodeValue;
	}

	/**
	 * Prints out the values for any set fields.
	 * 
	 * @return The printed fields.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append( "UraVehicleLocationResponse [" );
		builder.append( "responseType=" );
		builder.append( this.getResponseType() );
		// Only the string fields that are not null appear. Coordinates, times, heading, odometer
		// and deviation are never printed, so they do not affect the fallback ordering in
		// compareTo.
		builder.append( this.getVehicleId() != null ? ( ", vehicleId=" + this.getVehicleId() ) : "" );
		builder.append( this.getTripId() != null ? ( ", tripId=" + this.getTripId() ) : "" );
		builder.append( this.getVehicleLineName() != null ? ( ", vehicleLineName=" + this.getVehicleLineName() ) : "" );
		builder.append(
			this.getVehicleCurrentStopCode() != null ? ( ", vehicleCurrentStopCode=" + this.getVehicleCurrentStopCode() ) : "" );
		builder.append(
			this.getVehicleNextStopCode() != null ? ( ", vehicleNextStopCode=" + this.getVehicleNextStopCode() ) : "" );

		builder.append( "]" );

		return builder.toString();
	}

	/**
	 * Gets {@link #vehicleId}.
	 * 
	 * @return vehicleId.
	 */
	public String getVehicleId() {
		return this.vehicleId;
	}

	/**
	 * Sets {@link #vehicleId}.
	 * 
	 * @param vehicleId
	 *            The value to which to set {@link #vehicleId}.
	 */
	public void setVehicleId( final String vehicleId ) {
		this.vehicleId = vehicleId;
	}

	/**
	 * Gets {@link #tripId}.
	 * 
	 * @return tripId.
	 */
	public String getTripId() {
		return this.tripId;
	}

	/**
	 * Sets {@link #tripId}.
	 * 
	 * @param tripId
	 *            The value to which to set {@link #tripId}.
	 */
	public void setTripId( final String tripId ) {
		this.tripId = tripId;
	}

	/**
	 * Gets {@link #vehicleLineName}.
	 * 
	 * @return vehicleLineName.
	 */
	public String getVehicleLineName() {
		return this.vehicleLineName;
	}

	/**
	 * Sets {@link #vehicleLineName}.
	 * 
	 * @param vehicleLineName
	 *            The value to which to set {@link #vehicleLineName}.
	 */
	public void setVehicleLineName( final String vehicleLineName ) {
		this.vehicleLineName = vehicleLineName;
	}

	/**
	 * Gets {@link #vehicleCurrentStopCode}.
	 * 
	 * @return vehicleCurrentStopCode.
	 */
	public String getVehicleCurrentStopCode() {
		return this.vehicleCurrentStopCode;
	}

	/**
	 * Sets {@link #vehicleCurrentStopCode}.
	 * 
	 * @param vehicleCurrentStopCode
	 *            The value to which to set {@link #vehicleCurrentStopCode}.
	 */
	public void setVehicleCurrentStopCode( final String vehicleCurrentStopCode ) {
		this.vehicleCurrentStopCode = vehicleCurrentStopCode;
	}

	/**
	 * Gets {@link #vehicleNextStopCode}.
	 * 
	 * @return vehicleNextStopCode.
	 */
	public String getVehicleNextStopCode() {
		return this.vehicleNextStopCode;
	}

	/**
	 * Sets {@link #vehicleNextStopCode}.
	 * 
	 * @param vehicleNextStopCode
	 *            The value to which to set {@link #vehicleNextStopCode}.
	 */
	public void setVehicleNextStopCode( final String vehicleNextStopCode ) {
		this.vehicleNextStopCode = vehicleNextStopCode;
	}

	/**
	 * Gets {@link #vehicleLongitude}.
	 * 
	 * @return vehicleLongitude.
	 */
	public double getVehicleLongitude() {
		return this.vehicleLongitude;
	}

	/**
	 * Sets {@link #vehicleLongitude}.
	 * 
	 * @param vehicleLongitude
	 *            The value to which to set {@link #vehicleLongitude}.
	 */
	public void setVehicleLongitude( final double vehicleLongitude ) {
		this.vehicleLongitude = vehicleLongitude;
	}

	/**
	 * Gets {@link #vehicleLatitude}.
	 * 
	 * @return vehicleLatitude.
	 */
	public double getVehicleLatitude() {
		return this.vehicleLatitude;
	}

	/**
	 * Sets {@link #vehicleLatitude}.
	 * 
	 * @param vehicleLatitude
	 *            The value to which to set {@link #vehicleLatitude}.
	 */
	public void setVehicleLatitude( final double vehicleLatitude ) {
		this.vehicleLatitude = vehicleLatitude;
	}

	/**
	 * Gets {@link #observationTime}.
	 * 
	 * @return observationTime.
	 */
	public long getObservationTime() {
		return this.observationTime;
	}

	/**
	 * Sets {@link #observationTime}.
	 * 
	 * @param observationTime
	 *            The value to which to set {@link #observationTime}.
	 */
	public void setObservationTime( final long observationTime ) {
		this.observationTime = observationTime;
	}

	/**
	 * Gets {@link #heading}.
	 * 
	 * @return heading.
	 */
	public long getHeading() {
		return this.heading;
	}

	/**
	 * Sets {@link #heading}.
	 * 
	 * @param heading
	 *            The value to which to set {@link #heading}.
	 */
	public void setHeading( final long heading ) {
		this.heading = heading;
	}

	/**
	 * Gets {@link #odometer}.
	 * 
	 * @return odometer.
	 */
	public int getOdometer() {
		return this.odometer;
	}

	/**
	 * Sets {@link #odometer}.
	 * 
	 * @param odometer
	 *            The value to which to set {@link #odometer}.
	 */
	public void setOdometer( final int odometer ) {
		this.odometer = odometer;
	}

	/**
	 * Gets {@link #vehicleDeviation}.
	 * 
	 * @return vehicleDeviation.
	 */
	public long getVehicleDeviation() {
		return this.vehicleDeviation;
	}

	/**
	 * Sets {@link #vehicleDeviation}.
	 * 
	 * @param vehicleDeviation
	 *            The value to which to set {@link #vehicleDeviation}.
	 */
	public void setVehicleDeviation( final long vehicleDeviation ) {
		this.vehicleDeviation = vehicleDeviation;
	}

	/**
	 * Compares this VehicleLocationResponse with another.
	 * 
	 * @param other
	 *            The VehicleLocationResponse to compare.
	 * 
	 * @return See the documentation for {@link Comparable#compareTo}.
	 */
	@Override
	public int compareTo( final UraVehicleLocationResponse other ) {
		// Records without a vehicle id come before records with one and are ordered among
		// themselves by their printed text. Otherwise only the ids count, and two records for the
		// same vehicle compare as 0.
		if ( this.getVehicleId() == null ) {
			if ( other.getVehicleId() == null ) {
				return this.toString().compareTo( other.toString() );
			}
			return -1;
		}
		if ( other.getVehicleId() == null ) {
			return 1;
		}
		return this.getVehicleId().compareTo( other.getVehicleId() );
	}
}

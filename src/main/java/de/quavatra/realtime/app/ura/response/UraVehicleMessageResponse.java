package de.quavatra.realtime.app.ura.response;

import android.support.annotation.NonNull;

import de.quavatra.realtime.app.util.HashUtils;

/**
 * Holds the vehicle id and low floor flag of an URA vehicle message record.
 */
public class UraVehicleMessageResponse extends UraResponse implements Comparable<UraVehicleMessageResponse> {
	private String vehicleId;

	/**
	 * A Boolean, so null means "not reported" and is kept distinct from false. Null is left out of
	 * the printed text.
	 */
	private Boolean lowFloorVehicle;

	/**
	 * Constructor. Sets the responseType to 8.
	 */
	public UraVehicleMessageResponse() {
		this.responseType = 8;
	}

	/**
	 * Calculates the hashCode value for this object.
	 * 
	 * @return See above.
	 */
	@Override
	public int hashCode() {
		int hashCodeValue = super.hashCode();

		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVehicleId() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getLowFloorVehicle() );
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
		builder.append( "UraVehicleMessageResponse [" );
		builder.append( "responseType=" );
		builder.append( this.getResponseType() );
		builder.append( this.getVehicleId() != null ? ( ", vehicleId=" + this.getVehicleId() ) : "" );
		builder.append( this.getLowFloorVehicle() != null ? ( ", lowFloorVehicle=" + this.getLowFloorVehicle() ) : "" );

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
	 * Gets {@link #lowFloorVehicle}.
	 * 
	 * @return lowFloorVehicle.
	 */
	public Boolean getLowFloorVehicle() {
		return this.lowFloorVehicle;
	}

	/**
	 * Package-private, so only classes in this package can set the flag.
	 */
	void setLowFloorVehicle( final Boolean lowFloorVehicle ) {
		this.lowFloorVehicle = lowFloorVehicle;
	}

	/**
	 * Compares this VehicleMessageResponse with another.
	 * 
	 * @param other
	 *            The VehicleMessageResponse to compare.
	 * 
	 * @return See the documentation for {@link Comparable#compareTo}.
	 */
	@Override
	public int compareTo( @NonNull final UraVehicleMessageResponse other ) {
		// Falls back to comparing the printed text when either vehicle id is null. Otherwise
		// ordering is by vehicle id alone.
		if ( ( this.getVehicleId() == null ) || ( other.getVehicleId() == null ) ) {
			return this.toString().compareTo( other.toString() );
		}
		return this.getVehicleId().compareTo( other.getVehicleId() );
	}
}

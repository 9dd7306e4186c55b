package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.util.HashUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Holds the data of an URA stop information record.
 */
public class UraStopInformationResponse extends UraResponse implements Comparable<UraStopInformationResponse> {
	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1553797478785950594L;
	/**
	 * This value indicates that the latitude of this object has not been set.
	 */
	public static final double LATITUDE_NOT_SET = -360;
	/**
	 * This value indicates that the longitude of this object has not been set.
	 */
	public static final double LONGITUDE_NOT_SET = -360;
	/**
	 * The minimum valid bearing value.
	 */
	public static final int MIN_BEARING = 0;
	/**
	 * The maximum valid bearing value.
	 */
	public static final int MAX_BEARING = 359;
	/**
	 * The name of the stop point.
	 */
	private String stopPointName = null;
	/**
	 * The id of the stop.
	 */
	private String stopId = null;
	/**
	 * The first stop code.
	 */
	private String stopCode1 = null;
	/**
	 * The second stop code.
	 */
	private String stopCode2 = null;
	/**
	 * The type of the stop point.
	 */
	private String stopPointType = null;
	/**
	 * Description of the direction served at this stop point.
	 */
	private String towards = null;
	/**
	 * The bearing of the stop point in degrees, in the [0..359] range, or Integer.MAX_VALUE if not set.
	 */
	private int bearing = Integer.MAX_VALUE;
	/**
	 * The indicator of the stop point.
	 */
	private String stopPointIndicator = null;
	/**
	 * The state of the stop point, or Integer.MAX_VALUE if not set.
	 */
	private int stopPointState = Integer.MAX_VALUE;
	/**
	 * Latitude of the stop point.
	 */
	private double latitude = LATITUDE_NOT_SET;
	/**
	 * Longitude of the stop point.
	 */
	private double longitude = LONGITUDE_NOT_SET;

	/**
	 * Constructor. Sets the responseType to 0.
	 */
	public UraStopInformationResponse() {
		// Subclasses and callers tell record kinds apart by this code; stop information records
		// always start as type 0.
		this.responseType = 0;
	}

	/**
	 * Copy constructor. Copies all attributes of <code>other</code> into this object.
	 * 
	 * @param other
	 *            The object whose attributes are copied.
	 */
	public UraStopInformationResponse( final UraStopInformationResponse other ) {
		// Runs the no-argument constructor first, so the copy gets type 0 whatever the source's
		// type is.
		this();

		this.setStopPointName( other.getStopPointName() );
		this.setStopId( other.getStopId() );
		this.setStopCode1( other.getStopCode1() );
		this.setStopCode2( other.getStopCode2() );
		this.setStopPointType( other.getStopPointType() );
		this.setTowards( other.getTowards() );
		// The copy goes through the setter, so bearing validation applies. A source built through
		// its own setters always holds a value the setter accepts, so this line does not throw for
		// it.
		this.setBearing( other.getBearing() );
		this.setStopPointIndicator( other.getStopPointIndicator() );
		this.setStopPointState( other.getStopPointState() );
		// Unset coordinates carry over as the -360 markers, so the copy prints and compares
		// exactly like the source.
		this.setLatitude( other.getLatitude() );
		this.setLongitude( other.getLongitude() );
	}

	/**
	 * Calculates the hashCode value for this object.
	 * 
	 * @return See above.
	 */
	@Override
	public int hashCode() {
		// Starts from a fixed seed and folds each field in turn. Changing the order of the lines
		// below changes every hash value, but not equality.
		final int seedValue = 17;
		int hashCodeValue = seedValue;

		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopPointName() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopId() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopCode1() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopCode2() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopPointType() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getTowards() );
		// Unset int and double fields still take part with their marker values (Integer.MAX_VALUE,
		// -360), so unset and set records hash apart.
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getBearing() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopPointIndicator() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getStopPointState() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getLatitude() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getLongitude() );

		return hashCodeValue;
	}

	/**
	 * Compares this object to the specified object. The result is true if and only if the argument is not null and is a
	 * UraStopInformationResponse object and each of their equivalent fields contains the same value as this one.
	 * 
	 * @param otherObject
	 *            The other object to compare for.
	 * 
	 * @return True if it is equal, false otherwise.
	 */
	@Override
	public boolean equals( final Object otherObject ) {
		if ( this == otherObject ) {
			return true;
		}

		// Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
		// instance. This keeps equals symmetric.
		if ( ( otherObject == null ) || ( this.getClass() != otherObject.getClass() ) ) {
			return false;
		}

		final UraStopInformationResponse other = ( UraStopInformationResponse ) otherObject;
		// The base class comparison is folded in first. Every field hashed above is also compared
		// here, so equal records share a hash code.
		final boolean isEqual = new EqualsBuilder().appendSuper( super.equals( otherObject ) )
			.append( this.getStopPointName(), other.getStopPointName() )
			.append( this.getStopId(), other.getStopId() )
			.append( this.getStopCode1(), other.getStopCode1() )
			.append( this.getStopCode2(), other.getStopCode2() )
			.append( this.getStopPointType(), other.getStopPointType() )
			.append( this.getTowards(), other.getTowards() )
			.append( this.getBearing(), other.getBearing() )
			.append( this.getStopPointIndicator(), other.getStopPointIndicator() )
			.append( this.getStopPointState(), other.getStopPointState() )
			.append( this.getLatitude(), other.getLatitude() )
			.append( this.getLongitude(), other.getLongitude() )
			.isEquals();
		return isEqual;
	}

	/**
	 * Prints out the values for any set fields.
	 * 
	 * @return The printed fields.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append( "UraStopPointInformationResponse [" );
		builder.append( "responseType=" );
		builder.append( this.getResponseType() );
		// Null strings and the marker values are left out entirely. A freshly built record prints
		// only its response type.
		builder.append( this.getStopPointName() != null ? ( ", stopPointName=" + this.getStopPointName() ) : "" );
		builder.append( this.getStopId() != null ? ( ", stopId=" + this.getStopId() ) : "" );
		builder.append( this.getStopCode1() != null ? ( ", stopCode1=" + this.getStopCode1() ) : "" );
		builder.append( this.getStopCode2() != null ? ( ", stopCode2=" + this.getStopCode2() ) : "" );
		builder.append( this.getStopPointType() != null ? ( ", stopPointType=" + this.getStopPointType() ) : "" );
		builder.append( this.getTowards() != null ? ( ", towards=" + this.getTowards() ) : "" );
		builder.append( this.getBearing() != Integer.MAX_VALUE ? ( ", bearing=" + this.getBearing() ) : "" );
		builder.append(
			this.getStopPointIndicator() != null ? ( ", stopPointIndicator=" + this.getStopPointIndicator() ) : "" );
		builder.append(
			this.getStopPointState() != Integer.MAX_VALUE ? ( ", stopPointState=" + this.getStopPointState() ) : "" );
		// Exact comparison works here because the marker is only ever stored as the same constant,
		// never computed.
		builder.append( this.getLatitude() != LATITUDE_NOT_SET ? ( ", latitude=" + this.getLatitude() ) : "" );
		builder.append( this.getLongitude() != LONGITUDE_NOT_SET ? ( ", longitude=" + this.getLongitude() ) : "" );
		builder.append( "]" );
		return builder.toString();
	}

	/**
	 * Gets {@link #stopPointName}.
	 * 
	 * @return stopPointName.
	 */
	public String getStopPointName() {
		return this.stopPointName;
	}

	/**
	 * Sets {@link #stopPointName}.
	 * 
	 * @param stopPointName
	 *            The value to which to set {@link #stopPointName}.
	 */
	public void setStopPointName( final String stopPointName ) {
		this.stopPointName = stopPointName;
	}

	/**
	 * Gets {@link #stopId}.
	 * 
	 * @return stopId.
	 */
	public String getStopId() {
		return this.stopId;
	}

	/**
	 * Sets {@link #stopId}.
	 * 
	 * @param stopId
	 *            The value to which to set {@link #stopId}.
	 */
	public void setStopId( final String stopId ) {
		this.stopId = stopId;
	}

	/**
	 * Gets {@link #stopCode1}.
	 * 
	 * @return stopCode1.
	 */
	public String getStopCode1() {
		return this.stopCode1;
	}

	/**
	 * Sets {@link #stopCode1}.
	 * 
	 * @param stopCode1
	 *            The value to which to set {@link #stopCode1}.
	 */
	public void setStopCode1( final String stopCode1 ) {
		this.stopCode1 = stopCode1;
	}

	/**
	 * Gets {@link #stopCode2}.
	 * 
	 * @return stopCode2.
	 */
	public String getStopCode2() {
		return this.stopCode2;
	}

	/**
	 * Sets {@link #stopCode2}.
	 * 
	 * @param stopCode2
	 *            The value to which to set {@link #stopCode2}.
	 */
	public void setStopCode2( final String stopCode2 ) {
		this.stopCode2 = stopCode2;
	}

	/**
	 * Gets {@link #stopPointType}.
	 * 
	 * @return stopPointType.
	 */
	public String getStopPointType() {
		return this.stopPointType;
	}

	/**
	 * Sets {@link #stopPointType}.
	 * 
	 * @param stopPointType
	 *            The value to which to set {@link #stopPointType}.
	 */
	public void setStopPointType( final String stopPointType ) {
		this.stopPointType = stopPointType;
	}

	/**
	 * Gets {@link #towards}.
	 * 
	 * @return towards.
	 */
	public String getTowards() {
		return this.towards;
	}

	/**
	 * Sets {@link #towards}.
	 * 
	 * @param towards
	 *            The value to which to set {@link #towards}.
	 */
	public void setTowards( final String towards ) {
		this.towards = towards;
	}

	/**
	 * Gets {@link #bearing}.
	 * 
	 * @return bearing.
	 */
	public int getBearing() {
		return this.bearing;
	}

	/**
	 * Sets {@link #bearing}.
	 * 
	 * @param bearing
	 *            The value to which to set {@link #bearing}. If the bearing parameter is neither within the [0..359] range nor
	 *            Integer.MAX_VALUE, an IllegalArgumentException will be thrown. Integer.MAX_VALUE indicates the value is not set.
	 */
	public void setBearing( final int bearing ) {
		// Accepts 0..359 or Integer.MAX_VALUE for "not set". For example, 0, 359 and
		// Integer.MAX_VALUE pass, while -1 and 360 throw. The field is left unchanged when the
		// setter throws.
		if ( ( ( bearing < MIN_BEARING ) || ( bearing > MAX_BEARING ) ) && ( bearing != Integer.MAX_VALUE ) ) {
			throw new IllegalArgumentException(
				"Illegal value of " + bearing + " for parameter bearing. bearing must be set in the [" + MIN_BEARING + ".." + MAX_BEARING + "] range "
					+ "or Integer.MAX_VALUE to indicate the value is not set." );
		}
		this.bearing = bearing;
	}

	/**
	 * Gets {@link #stopPointIndicator}.
	 * 
	 * @return stopPointIndicator.
	 */
	public String getStopPointIndicator() {
		return this.stopPointIndicator;
	}

	/**
	 * Sets {@link #stopPointIndicator}.
	 * 
	 * @param stopPointIndicator
	 *            The value to which to set {@link #stopPointIndicator}.
	 */
	public void setStopPointIndicator( final String stopPointIndicator ) {
		this.stopPointIndicator = stopPointIndicator;
	}

	/**
	 * Gets {@link #stopPointState}.
	 * 
	 * @return stopPointState.
	 */
	public int getStopPointState() {
		return this.stopPointState;
	}

	/**
	 * Sets {@link #stopPointState}.
	 * 
	 * @param stopPointState
	 *            The value to which to set {@link #stopPointState}.
	 */
	public void setStopPointState( final int stopPointState ) {
		// No range check. Integer.MAX_VALUE is the only value treated as "not set" when printing.
		this.stopPointState = stopPointState;
	}

	/**
	 * Gets {@link #latitude}.
	 * 
	 * @return latitude.
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Sets {@link #latitude}.
	 * 
	 * @param latitude
	 *            The value to which to set {@link #latitude}.
	 */
	public void setLatitude( final double latitude ) {
		this.latitude = latitude;
	}

	/**
	 * Gets {@link #longitude}.
	 * 
	 * @return longitude.
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Sets {@link #longitude}.
	 * 
	 * @param longitude
	 *            The value to which to set {@link #longitude}.
	 */
	public void setLongitude( final double longitude ) {
		this.longitude = longitude;
	}

	@Override
	public int compareTo( final UraStopInformationResponse other ) {
		// Records without a stop id come before records with one and are ordered among themselves
		// by their full printed text. Two stops with ids order by id alone, so different records
		// with the same id compare as 0.
		if ( this.getStopId() == null ) {
			if ( other.getStopId() == null ) {
				return this.toString().compareTo( other.toString() );
			}
			return -1;
		}
		if ( other.getStopId() == null ) {
			return 1;
		}
		return this.getStopId().compareTo( other.getStopId() );
	}
}

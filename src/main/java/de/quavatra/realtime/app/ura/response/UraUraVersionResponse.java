package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.util.HashUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the data of an URA version record.
 */
public class UraUraVersionResponse extends UraResponse {
	/**
	 * Value of the major version if the version is invalid.
	 */
	public static final int MAJOR_VERSION_INVALID = -1;

	/**
	 * Value of the minor version if the version is invalid.
	 */
	public static final int MINOR_VERSION_INVALID = -1;

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 5020919335602123947L;

	/**
	 * The version string, expected in the form "major.minor".
	 */
	private String version = null;

	/**
	 * The major version parsed from {@link #version}.
	 */
	private int majorVersion = MAJOR_VERSION_INVALID;

	/**
	 * The minor version parsed from {@link #version}.
	 */
	private int minorVersion = MINOR_VERSION_INVALID;

	/**
	 * The time stamp, or Long.MAX_VALUE if not set.
	 */
	private long timeStamp = Long.MAX_VALUE;

	/**
	 * Stores whether the version has been validated and then parsed yet.
	 */
	private boolean isValidatedAndParsed = false;

	/**
	 * Stores whether the version is valid.
	 */
	private boolean isValid = false;

	/**
	 * Constructor. Sets the responseType to 4.
	 */
	public UraUraVersionResponse() {
		// Version records always start as type 4.
		this.responseType = 4;
	}

	/**
	 * Copy constructor. Copies the time stamp and the version of <code>other</code> into this object.
	 * 
	 * @param other
	 *            The object whose attributes are copied.
	 */
	public UraUraVersionResponse( final UraUraVersionResponse other ) {
		this();

		// Only the version text and time stamp are copied. The parsed numbers are rebuilt lazily,
		// because setVersion clears the cached parse.
		this.setTimeStamp( other.getTimeStamp() );
		this.setVersion( other.getVersion() );
	}

	/**
	 * Calculates the hashCode value for this object.
	 * 
	 * @return See above.
	 */
	@Override
	public int hashCode() {
		final int seedValue = 17;
		int hashCodeValue = seedValue;

		// The derived major and minor numbers and the cache flags are left out, so the hash
		// depends only on what equals compares.
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getVersion() );
		hashCodeValue = HashUtils.calcHashCode( hashCodeValue, this.getTimeStamp() );

		return hashCodeValue;
	}

	/**
	 * Compares this object to the specified object. The result is true if and only if the argument is not null and is a UraUraVersionResponse
	 * object and each of their equivalent fields contains the same value as this one.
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

		if ( ( otherObject == null ) || ( this.getClass() != otherObject.getClass() ) ) {
			return false;
		}

		// Kept separate from the identity and class checks so a subclass can reuse the field
		// comparison after doing its own checks.
		return this.equalsImplementation( otherObject );
	}

	protected boolean equalsImplementation( final Object otherObject ) {
		final UraUraVersionResponse other = ( UraUraVersionResponse ) otherObject;

		final boolean isEqual = ( this.getVersion() == null ? other.getVersion() == null : this.getVersion().equals( other.getVersion() ) )
			&& ( this.getTimeStamp() == other.getTimeStamp() );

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
		builder.append( "UraUraVersionResponse [" );
		builder.append( "responseType=" );
		builder.append( this.getResponseType() );
		builder.append( this.getVersion() != null ? ( ", version=" + this.getVersion() ) : "" );
		builder.append( this.getTimeStamp() != Long.MAX_VALUE ? ( ", timeStamp=" + this.getTimeStamp() + ", " ) : "" );
		builder.append( "]" );
		return builder.toString();
	}

	/**
	 * Checks that this version is valid and parses out the major and minor versions. The version is invalid unless it is a number followed by a
	 * period followed by another number. If the version is valid, then the majorVersion and minorVersion values are set and isValid is set to
	 * <code>true</code>. Otherwise the majorVersion and minorVersion are both set to invalid values and isValid is set to <code>false</code>.
	 * In both cases isValidatedAndParsed is set to <code>true</code>.
	 * 
	 * @return <code>true</code> if the version is valid, <code>false</code> otherwise.
	 */
	private boolean versionIsValid() {
		// Starts as true, so the early return after a successful parse reports the version as
		// valid.
		boolean isVersionValid = true;

		// The result is cached until setVersion runs again, so the pattern is matched at most once
		// per version value.
		if ( this.isValidatedAndParsed ) {
			isVersionValid = this.isValid;
		} else {
			final Pattern p = Pattern.compile( "[0-9]+\\.[0-9]+", Pattern.COMMENTS );
			final Matcher m = p.matcher( this.version == null ? "" : this.version );
			// matches() must cover the whole string. "2.10" gives major 2 and minor 10, while "2",
			// "2.1.0" or " 2.1" fall through to the invalid markers.
			if ( m.matches() ) {
				final String versionNumber = m.group( 0 );
				if ( versionNumber.trim().equals( this.version ) ) {
					final String majorVersionString = versionNumber.substring( 0, versionNumber.indexOf( "." ) );
					final String minorVersionString = versionNumber.substring( versionNumber.indexOf( "." ) + 1 );

					this.majorVersion = Integer.parseInt( majorVersionString );
					this.minorVersion = Integer.parseInt( minorVersionString );

					this.isValid = true;
					this.isValidatedAndParsed = true;
					return isVersionValid;
				}
			}

			// Both numbers are reset, so a failed parse never leaves values behind from an earlier
			// version.
			this.majorVersion = MAJOR_VERSION_INVALID;
			this.minorVersion = MINOR_VERSION_INVALID;

			isVersionValid = false;
			this.isValid = false;
			this.isValidatedAndParsed = true;
		}

		return isVersionValid;
	}

	/**
	 * Gets {@link #version}.
	 * 
	 * @return version.
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Sets {@link #version}. This also invalidates the earlier validation and parsing.
	 * 
	 * @param version
	 *            The value to which to set {@link #version}.
	 */
	public void setVersion( final String version ) {
		// Only the flag is cleared. The old numbers stay in the fields until the next getter
		// forces a fresh parse.
		this.isValidatedAndParsed = false;
		this.version = version;
	}

	/**
	 * Gets {@link #majorVersion}.
	 * 
	 * @return majorVersion.
	 */
	public int getMajorVersion() {
		// Parsing happens on first access, so setting a malformed version never throws from the
		// setter.
		if ( !this.isValidatedAndParsed ) {
			this.versionIsValid();
		}
		return this.majorVersion;
	}

	/**
	 * Gets {@link #minorVersion}.
	 * 
	 * @return minorVersion.
	 */
	public int getMinorVersion() {
		if ( !this.isValidatedAndParsed ) {
			this.versionIsValid();
		}
		return this.minorVersion;
	}

	/**
	 * Gets {@link #timeStamp}.
	 * 
	 * @return timeStamp.
	 */
	public long getTimeStamp() {
		return this.timeStamp;
	}

	/**
	 * Sets {@link #timeStamp}.
	 * 
	 * @param timeStamp
	 *            The value to which to set {@link #timeStamp}.
	 */
	public void setTimeStamp( final long timeStamp ) {
		this.timeStamp = timeStamp;
	}
}

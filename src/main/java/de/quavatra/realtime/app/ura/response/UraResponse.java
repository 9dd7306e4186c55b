package de.quavatra.realtime.app.ura.response;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * This is the abstract superclass for all URA responses from a URA server.
 * 
 * <dl>
 * <dt><strong>Concurrency</strong>:</dt>
 * <dd>This class is not thread safe.</dd>
 * </dl>
 * 
 */
public abstract class UraResponse implements Serializable {
	
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5975845187499441834L;
	
	/**
	 * This identifies that this response belongs to a
	 * {@link UraStopInformationQuery}.
	 * 
	 * @see UraResponse#getResponseType()
	 */
	public static final int STOP_INFORMATION_RESPONSE = 0;

	/**
	 * This identifies that this response belongs to a {@link UraPredictionQuery}.
	 * 
	 * @see UraResponse#getResponseType()
	 */
	public static final int PREDICTION_RESPONSE = 1;
	
	/**
	 * This identifies that this response is not a response to any query but is a
	 * Flexible message at a respective stop.
	 */
	public static final int FLEXIBLE_MESSAGE_RESPONSE = 2;
	
	/**
	 * This identifies that this response is one of base version response.
	 */
	public static final int BASE_VERSION_RESPONSE = 3;
	
	/**
	 * This identifies that this response is one of URA version response.
	 */
	public static final int URA_VERSION_RESPONSE = 4;
	
	/**
	 * This identifies that this response is one of Vehicle Message response.
	 */
	public static final int URA_VEHICLE_MESSAGE_RESPONSE = 8;
	
	/**
	 * This identifies that this response is one of Vehicle Location response.
	 */
	public static final int URA_VEHICLE_LOCATION_RESPONSE = 9;
	
	/**
	 * This is an identifier determining which kind of response this object is.
	 * As the types of response are finite, such an identifier is used it is
	 * easier to handle this response.
	 */
	protected int responseType;
	

	/**
	 * @see #responseType
	 */
	public int getResponseType()
	{
		// The value is one of the type constants above. The parser dispatches on the same codes,
		// so a new code also needs a case there.
		return this.responseType;
	}
	
	/**
	 * Implementation of the equals method using the
	 * {@link EqualsBuilder} on the response type.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (obj == null || getClass() != obj.getClass()) {
			result = false;
		} else {
			UraResponse response = (UraResponse)obj;
			// Only the type code is compared here. Subclasses add their own fields by passing this
			// result to EqualsBuilder.appendSuper.
			result = new EqualsBuilder().append(getResponseType(), response.getResponseType()).isEquals();
		}
		return result;
	}
	
}

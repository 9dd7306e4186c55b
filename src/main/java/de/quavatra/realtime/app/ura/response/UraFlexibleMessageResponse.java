/*
 * Stop-information response extended with message fields and reporting response type 2. Unset
 * fields are marked by sentinels: null for strings, Integer.MAX_VALUE for the type, Long.MAX_VALUE
 * for the times, and 0 for the priority. toString leaves out any field that holds its sentinel.
 * setMessagePriority enforces 1 to 10 or the sentinel. The copy constructor copies stop data
 * through super(source) and then its own fields through the setters.
 */
package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.util.HashUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class UraFlexibleMessageResponse extends UraStopInformationResponse {
	/**
	 * Because valid priorities run from 1 to 10, 0 is free to serve as the "not set" marker.
	 */
	public static final short MAX_MESSAGE_PRIORITY = 10;
	public static final short MESSAGE_PRIORITY_NOT_SET = 0;
	public static final short MIN_MESSAGE_PRIORITY = 1;

	private static final long serialVersionUID = -946795776056733272L;

	private String messageUuid;
	/**
	 * Backs getMessageType and setMessageType; Integer.MAX_VALUE means unset.
	 */
	private int messageTtype;
	private short messagePriority;
	private String messageText;
	/**
	 * Long.MAX_VALUE in startTime or expireTime means unset.
	 */
	private long startTime;
	private long expireTime;

	public UraFlexibleMessageResponse() {
		responseType = 2;

		messageUuid = null;
		messageTtype = Integer.MAX_VALUE;
		messagePriority = MESSAGE_PRIORITY_NOT_SET;
		messageText = null;
		startTime = Long.MAX_VALUE;
		expireTime = Long.MAX_VALUE;
	}

	public UraFlexibleMessageResponse(UraFlexibleMessageResponse source) {
		super(source);
		// The type is set back to 2 after super(source), so the copy reports this class's type
		// whatever the superclass constructor assigned.
		this.responseType = 2;

		setMessageUuid(source.getMessageUuid());
		setMessageType(source.getMessageType());
		// The setter re-runs the range check, which a valid source priority always passes.
		setMessagePriority(source.getMessagePriority());
		setMessageText(source.getMessageText());
		setStartTime(source.getStartTime());
		setExpireTime(source.getExpireTime());
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public int getMessageType() {
		return messageTtype;
	}

	public void setMessageType(int messageTtype) {
		this.messageTtype = messageTtype;
	}

	public short getMessagePriority() {
		return messagePriority;
	}

	public void setMessagePriority(short messagePriority) {
		// For example 0 passes as the sentinel and 5 passes, while -1 or 11 throw
		// IllegalArgumentException and leave the field unchanged.
		if (((messagePriority < MIN_MESSAGE_PRIORITY)
				|| (messagePriority > MAX_MESSAGE_PRIORITY))
				&& (messagePriority != MESSAGE_PRIORITY_NOT_SET)) {
			throw new IllegalArgumentException(
					"Illegal value of "
							+ messagePriority
							+ " for parameter messagePriority. "
							+ "messagePriority must be set in the range [1..10] or "
							+ "MESSAGE_PRIORITY_NOT_SET to indicate the value"
							+ "is not set.");
		}
		this.messagePriority = messagePriority;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	@Override
	public int hashCode() {
		// Starting from super.hashCode keeps the stop fields in the hash, consistent with equals
		// calling appendSuper.
		int result = super.hashCode();
		result = HashUtils.calcHashCode(result, getMessageUuid());
		result = HashUtils.calcHashCode(result, getMessageType());
		result = HashUtils.calcHashCode(result, getMessagePriority());
		result = HashUtils.calcHashCode(result, getMessageText());
		result = HashUtils.calcHashCode(result, getStartTime());
		result = HashUtils.calcHashCode(result, getExpireTime());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			result = false;
		} else {
			final UraFlexibleMessageResponse other =
					(UraFlexibleMessageResponse) obj;
			final EqualsBuilder builder = new EqualsBuilder();
			// obj is already known to be the same class here, so the superclass comparison and the
			// field comparisons below all apply to it.
			builder.appendSuper(super.equals(obj));
			builder.append(getMessageUuid(), other.getMessageUuid());
			builder.append(getMessageType(), other.getMessageType());
			builder.append(getMessagePriority(), other.getMessagePriority());
			builder.append(getMessageText(), other.getMessageText());
			builder.append(getStartTime(), other.getStartTime());
			builder.append(getExpireTime(), other.getExpireTime());
			result = builder.isEquals();
		}
		
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Each field is added only when it differs from its sentinel. Bearing and stopPointState
		// use Integer.MAX_VALUE, and latitude and longitude use the superclass NOT_SET constants.
		builder.append("UraFlexibleMessageResponse [responseType=")
		       .append(getResponseType())
			   .append((getStopPointName() != null)
					   ? ", stopPointName=" + getStopPointName() : "")
			   .append((getStopId() != null)
					   ? ", stopId=" + getStopId() : "")
			   .append((getStopCode1() != null)
					   ? ", stopCode1=" + getStopCode1() : "")
			   .append((getStopCode2() != null)
					   ? ", stopCode2=" + getStopCode2() : "")
			   .append((getStopPointType() != null)
					   ? ", stopPointType=" + getStopPointType() : "")
			   .append((getTowards() != null)
					   ? ", towards=" + getTowards() : "")
			   .append((getBearing() != Integer.MAX_VALUE)
					   ? ", bearing=" + getBearing() : "")
			   .append((getStopPointIndicator() != null)
					   ? ", stopPointIndicator=" + getStopPointIndicator() : "")
			   .append((getStopPointState() != Integer.MAX_VALUE)
					   ? ", stopPointState=" + getStopPointState() : "")
			   .append((getLatitude() != LATITUDE_NOT_SET)
					   ? ", latitude=" + getLatitude() : "")
			   .append((getLongitude() != LONGITUDE_NOT_SET)
					   ? ", longitude=" + getLongitude() : "")
			   .append((getMessageUuid() != null)
					   ? ", messgaeUuid=" + getMessageUuid() : "")
			   .append((getMessageType() != Integer.MAX_VALUE)
					   ? ", messageType=" + getMessageType() : "")
			   .append((getMessagePriority() != MESSAGE_PRIORITY_NOT_SET)
					   ? ", messgaePriority=" + getMessagePriority() : "")
			   .append((getMessageText() != null)
					   ? ", messageText=" + getMessageText() : "")
			   .append((getStartTime() != Long.MAX_VALUE)
					   ? ", startTime=" + getStartTime() : "")
			   .append((getExpireTime() != Long.MAX_VALUE)
					   ? ", expireTime=" + getExpireTime() : "")
			   .append("]");
		
		return builder.toString();
	}

}

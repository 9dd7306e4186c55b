package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.util.HashUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * {@link UraPredictionResponse}s are responses to a prediction request. Each
 * {@code UraPredictionResponse} contains data about a scheduled departure from
 * an arrivaldeparture. All possible parameters
 * which could be set to return from the server:
 * <ul>
 * <li>{@link #getVisitNumber()}</li>
 * <li>{@link #getLineId()}</li>
 * <li>{@link #getLineName()}</li>
 * <li>{@link #getDirectionId()}</li>
 * <li>{@link #getDestinationText()}</li>
 * <li>{@link #getDestinationName()}</li>
 * <li>{@link #getVehicleId()}</li>
 * <li>{@link #getTripId()}</li>
 * <li>{@link #getRegistrationNumber()}</li>
 * <li>{@link #getEstimatedTime()}</li>
 * <li>{@link #getPlannedDepartureTime()}</li>
 * <li>{@link #getLowFloorVehicle()}</li>
 * <li>{@link #getExpireTime()}</li>
 * </ul>
 * 
 */
public class UraPredictionResponse extends UraStopInformationResponse {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -5020009473965867904L;

	/**
	 * This {@link String} corresponds to the first operating direction as it is
	 * defined at the stop represented by stopPointIdentifier.
	 * 
	 * @see UraPredictionResponse#getDirectionId()
	 */
	public static final String DIRECTION_1 = "1";

	/**
	 * This {@link String} corresponds to the second operating direction as it
	 * is defined at the stop represented by stopPointIdentifier.
	 * 
	 * @see UraPredictionResponse#getDirectionId()
	 */
	public static final String DIRECTION_2 = "2";

	/**
	 * This Integer describes the number of schedule visits of the bus
	 * represented by this object.
	 * 
	 * @see UraPredictionResponse#getVisitNumber()
	 */
	private int visitNumber = Integer.MAX_VALUE;

	/**
	 * This String describes the number of the line as shown.
	 * 
	 * @see UraPredictionResponse#getLineId()
	 */
	private String lineId = null;

	/**
	 * This String describes the name of the line as it should be shown to the
	 * user.
	 * 
	 * @see UraPredictionResponse#getLineName()
	 */
	private String lineName = null;

	/**
	 * This String describes the direction identifier of the departure
	 * represented by this object.
	 * 
	 * @see UraPredictionResponse#getDirectionId()
	 */
	private String directionId = null;

	/**
	 * This String describes the name of the direction.
	 * 
	 * @see UraPredictionResponse#getDestinationText()
	 */
	private String destinationText = null;

	/**
	 * This String describes the name of the direction. It is provided when the
	 * server does not know a text for the direction or when a unique naming of
	 * directions is required.
	 * 
	 * @see UraPredictionResponse#getDestinationName()
	 */
	private String destinationName = null;

	/**
	 * This String describes the ID of the vehicle forecasted for this prediction
	 * if a specific vehicle is forecasted. Vehicle IDs are globally unique and can be used to track the current progress of a
	 * specific vehicle using the {@link UraVehicleLocationQuery}.
	 * 
	 * @see UraPredictionResponse#getVehicleId()
	 */
	private String vehicleId = null;

	/**
	 * This String describes the ID of the trip to which the bus represented by this object is associated if there is such an
	 * association. Trip IDs are only unique within a specific system for a single service. As the service could switch within the system
	 * the responded TripId must be used in combination with a the correct {@link UraBaseVersionResponse#getVersion() dataVersion}.
	 * 
	 * @see UraPredictionResponse#getTripId()
	 * @see UraBaseVersionResponse
	 */
	private String tripId = null;

	/**
	 * This String may provide an additional identifier for the vehicle as it may be painted on the bus itself.
	 * 
	 * @see UraPredictionResponse#getRegistrationNumber()
	 */
	private String registrationNumber = null;

	/**
	 * This Long describes the predicted arrival time of the bus in milliseconds from 1970/01/01 UTC.
	 * 
	 * @see UraPredictionResponse#getEstimatedTime()
	 */
	private long estimatedTime = Long.MAX_VALUE;

	/**
	 * This Long contains the planned arrival time of the bus in milliseconds from 1970/01/01 UTC.
	 * 
	 * @see UraPredictionResponse#getPlannedDepartureTime()
	 */
	private long plannedDepartureTime = Long.MAX_VALUE;

	/**
	 * This Boolean is true if the predicted bus is a reported by the vehicle to be a low floor vehicle.
	 * 
	 * @see UraPredictionResponse#getLowFloorVehicle()
	 */
	private Boolean lowFloorVehicle = null;

	/**
	 * This Long describes the time when this prediction is going to expire in milliseconds from 1970/01/01 UTC.
	 * 
	 * @see UraPredictionResponse#getExpireTime()
	 */
	private long expireTime = Long.MAX_VALUE;

	/**
	 * Create a new {@link UraPredictionResponse} and set {@link #responseType} to
	 * {@link UraResponse#PREDICTION_RESPONSE}.
	 */
	public UraPredictionResponse() {
		// The type is set after super(), so it overrides whatever the superclass constructor
		// assigns.
		super();
		responseType = UraResponse.PREDICTION_RESPONSE;
	}

	/**
	 * Create a new {@link UraPredictionResponse} as copy of the given uraPredictionResponse.
	 * 
	 * @param uraPredictionResponse
	 *            the {@link UraPredictionResponse} to be copied
	 */
	public UraPredictionResponse(UraPredictionResponse uraPredictionResponse) {
		super(uraPredictionResponse);
		// The superclass copy constructor may set its own type, so the prediction type is restored
		// before the fields are copied.
		responseType = UraResponse.PREDICTION_RESPONSE;
		setVisitNumber(uraPredictionResponse.getVisitNumber());
		setLineId(uraPredictionResponse.getLineId());
		setLineName(uraPredictionResponse.getLineName());
		setDirectionId(uraPredictionResponse.getDirectionId());
		setDestinationText(uraPredictionResponse.getDestinationText());
		setDestinationName(uraPredictionResponse.getDestinationName());
		setVehicleId(uraPredictionResponse.getVehicleId());
		setTripId(uraPredictionResponse.getTripId());
		setRegistrationNumber(uraPredictionResponse.getRegistrationNumber());
		setEstimatedTime(uraPredictionResponse.getEstimatedTime());
		setPlannedDepartureTime(uraPredictionResponse.getPlannedDepartureTime());
		setLowFloorVehicle(uraPredictionResponse.getLowFloorVehicle());
		setExpireTime(uraPredictionResponse.getExpireTime());
	}

	/**
	 * Implementation of the hashCode using the HashUtils.
	 */
	@Override
	public int hashCode() {
		// Every field compared in equals is also hashed here, so equal objects get equal hash
		// codes. Add new fields to both methods.
		int result = super.hashCode();
		result = HashUtils.calcHashCode(result, getVisitNumber());
		result = HashUtils.calcHashCode(result, getLineId());
		result = HashUtils.calcHashCode(result, getLineName());
		result = HashUtils.calcHashCode(result, getDirectionId());
		result = HashUtils.calcHashCode(result, getDestinationText());
		result = HashUtils.calcHashCode(result, getDestinationName());
		result = HashUtils.calcHashCode(result, getVehicleId());
		result = HashUtils.calcHashCode(result, getTripId());
		result = HashUtils.calcHashCode(result, getRegistrationNumber());
		result = HashUtils.calcHashCode(result, getEstimatedTime());
		result = HashUtils.calcHashCode(result, getPlannedDepartureTime());
		result = HashUtils.calcHashCode(result, getLowFloorVehicle());
		result = HashUtils.calcHashCode(result, getExpireTime());
		return result;
	}

	/**
	 * Implementation of the equals method using the
	 * {@link EqualsBuilder#appendSuper(boolean)} method.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (obj == null || getClass() != obj.getClass()) {
			result = false;
		} else {
			UraPredictionResponse uraPredictionResponse = (UraPredictionResponse)obj;
			// appendSuper folds in the stop-information and response-type comparison. The order of
			// the appends here does not have to match hashCode.
			result = new EqualsBuilder().appendSuper(super.equals(obj)).append(getVisitNumber(), uraPredictionResponse.getVisitNumber())
					.append(getLineId(), uraPredictionResponse.getLineId()).append(getLineName(), uraPredictionResponse.getLineName())
					.append(getDirectionId(), uraPredictionResponse.getDirectionId())
					.append(getDestinationName(), uraPredictionResponse.getDestinationName())
					.append(getDestinationText(), uraPredictionResponse.getDestinationText())
					.append(getVehicleId(), uraPredictionResponse.getVehicleId()).append(getTripId(), uraPredictionResponse.getTripId())
					.append(getRegistrationNumber(), uraPredictionResponse.getRegistrationNumber())
					.append(getEstimatedTime(), uraPredictionResponse.getEstimatedTime())
					.append(getPlannedDepartureTime(), uraPredictionResponse.getPlannedDepartureTime())
					.append(getLowFloorVehicle(), uraPredictionResponse.getLowFloorVehicle()).append(getExpireTime(), uraPredictionResponse.getExpireTime()).isEquals();
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UraPredictionResponse [");
		builder.append("responseType=").append(getResponseType());
		builder.append((getStopPointName() != null) ? ", stopPointName=" + getStopPointName(): "");
		builder.append((getStopId() != null) ? ", stopId=" + getStopId(): "");
		builder.append((getStopCode1() != null) ? ", stopCode1=" + getStopCode1(): "");
		builder.append((getStopCode2() != null) ? ", stopCode2=" + getStopCode2(): "");
		builder.append((getStopPointType() != null) ? ", stopPointType=" + getStopPointType(): "");
		builder.append((getTowards() != null) ? ", towards=" + getTowards(): "");
		// Integer.MAX_VALUE is treated as "not set", and such fields are left out of the text.
		builder.append(getBearing() != Integer.MAX_VALUE ? ", bearing=" + getBearing(): "");
		builder.append((getStopPointIndicator() != null) ? ", stopPointIndicator=" + getStopPointIndicator(): "");
		builder.append(getStopPointState() != Integer.MAX_VALUE ? ", stopPointState=" + getStopPointState(): "");
		// -360.0 is treated as an unset coordinate. It lies outside the range of any real latitude
		// or longitude.
		builder.append(getLatitude() != -360.0 ? ", latitude=" + getLatitude(): "");
		builder.append(getLongitude() != -360.0 ? ", longitude=" + getLongitude(): "");
		
		// The unset markers for prediction fields are MAX_VALUE for the numbers and null for the
		// objects. These are the field defaults, so fields the parser skipped do not appear in the
		// text.
		builder.append(getVisitNumber() != Integer.MAX_VALUE ? ", visitNumber=" + getVisitNumber() : "");
		builder.append((getLineId() != null) ? ", lineId=" + getLineId() : "");
		builder.append((getLineName() != null) ? ", lineName=" + getLineName() : "");
		builder.append((getDirectionId() != null) ? ", directionId=" + getDirectionId() : "");
		builder.append((getDestinationText() != null) ? ", destinationText=" + getDestinationText() : "");
		builder.append((getDestinationName() != null) ? ", destinationName=" + getDestinationName() : "");
		builder.append((getVehicleId() != null) ? ", vehicleId=" + getVehicleId() : "");
		builder.append((getTripId() != null) ? ", tripId=" + getTripId() : "");
		builder.append((getRegistrationNumber() != null) ? ", registrationNumber=" + getRegistrationNumber() : "");
		builder.append((getEstimatedTime() != Long.MAX_VALUE) ? ", estimatedTime=" + getEstimatedTime() : "");
		builder.append((getPlannedDepartureTime() != Long.MAX_VALUE) ? ", plannedDepartureTime=" + getPlannedDepartureTime() : "");
		builder.append((getLowFloorVehicle() != null) ? ", lowFloorVehicle=" + getLowFloorVehicle() : "");
		builder.append((getExpireTime() != Long.MAX_VALUE) ? ", expireTime=" + getExpireTime() : "");
		builder.append("]");

		return builder.toString();
	}

	/**
	 * @see #visitNumber
	 */
	public int getVisitNumber() {
		return visitNumber;
	}

	/**
	 * @see #visitNumber
	 * @param visitNumber
	 *            {@link Integer} describing the number of schedule visits of the
	 *            bus represented by this object
	 */
	public void setVisitNumber(int visitNumber) {
		this.visitNumber = visitNumber;
	}

	/**
	 * @see #lineId
	 */
	public String getLineId() {
		return lineId;
	}

	/**
	 * @see #lineId
	 * @param lineId
	 *            {@link String} describing the number of the line as shown
	 */
	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	/**
	 * @see #lineName
	 */
	public String getLineName() {
		return lineName;
	}

	/**
	 * @see #lineName
	 * @param lineName
	 *            {@link String} describing the name of the line as it should be
	 *            shown to the user
	 */
	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	/**
	 * @see #directionId
	 */
	public String getDirectionId() {
		return directionId;
	}

	/**
	 * @see #directionId
	 * @param directionId
	 *            {@link String} describing the direction identifier of the
	 *            departure represented by this object
	 */
	public void setDirectionId(String directionId) {
		this.directionId = directionId;
	}

	/**
	 * @see #destinationText
	 */
	public String getDestinationText() {
		return destinationText;
	}

	/**
	 * @see #destinationText
	 * @param destinationText
	 *            {@link String} describing the name of the direction
	 */
	public void setDestinationText(String destinationText) {
		this.destinationText = destinationText;
	}

	/**
	 * @see #destinationName
	 */
	public String getDestinationName() {
		return destinationName;
	}

	/**
	 * @see #destinationName
	 * @param destinationName
	 *            {@link String} describing the name of the direction, provided
	 *            when the server does not know a text for the direction or when
	 *            a unique naming of directions is required
	 */
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * @see #vehicleId
	 */
	public String getVehicleId() {
		return vehicleId;
	}

	/**
	 * @see #vehicleId
	 * @param vehicleId
	 *            {@link String} describing the ID that the server has assigned
	 *            to the vehicle forecasted for this prediction, if a specific
	 *            vehicle is forecasted
	 */
	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}

	/**
	 * @see #tripId
	 */
	public String getTripId() {
		return tripId;
	}

	/**
	 * @see #tripId
	 * @param tripId
	 *            {@link String} describing the ID of the trip to which the bus
	 *            represented by this object is associated, if there is such an
	 *            association
	 */
	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	/**
	 * @see #registrationNumber
	 */
	public String getRegistrationNumber() {
		return registrationNumber;
	}

	/**
	 * @see #registrationNumber
	 * @param registrationNumber
	 *            {@link String} containing an additional identifier for the
	 *            vehicle as it may be painted on the bus itself
	 */
	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}

	/**
	 * @see #estimatedTime
	 */
	public long getEstimatedTime() {
		return estimatedTime;
	}

	/**
	 * @see #estimatedTime
	 * @param estimatedTime
	 *            Number containing the predicted arrival time of the bus in
	 *            milliseconds from 1970/01/01 UTC
	 */
	public void setEstimatedTime(long estimatedTime) {
		this.estimatedTime = estimatedTime;
	}

	/**
	 * @see #plannedDepartureTime
	 */
	public long getPlannedDepartureTime() {
		return plannedDepartureTime;
	}

	/**
	 * @see #plannedDepartureTime
	 * @param plannedDepartureTime
	 *            Number contains the planned arrival time of the bus in
	 *            milliseconds from 1970/01/01 UTC
	 */
	public void setPlannedDepartureTime(long plannedDepartureTime) {
		this.plannedDepartureTime = plannedDepartureTime;
	}

	/**
	 * @see #lowFloorVehicle
	 */
	public Boolean getLowFloorVehicle() {
		return lowFloorVehicle;
	}

	/**
	 * @see #lowFloorVehicle
	 * @param lowFloorVehicle
	 *            true if the predicted bus is reported by the vehicle to be a
	 *            low floor vehicle
	 */
	public void setLowFloorVehicle(Boolean lowFloorVehicle) {
		this.lowFloorVehicle = lowFloorVehicle;
	}

	/**
	 * @see #expireTime
	 */
	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * @see #expireTime
	 * @param expireTime
	 *            Number time when this prediction is going to expire in
	 *            milliseconds from 1970/01/01 UTC If a prediction fails the
	 *            expire criteria it should be removed from the prediction list.
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
	
	/**
	 * Check if this {@link UraPredictionResponse} is valid.
	 * 
	 * @return whether this {@link UraPredictionResponse} is valid
	 */
	public boolean isValid() {
		// Both times and the clock are epoch milliseconds, so no time-zone conversion is needed.
		// Both comparisons are strict, so a prediction whose estimated time equals the current
		// millisecond is already invalid.
		long currentTime = System.currentTimeMillis();
		boolean estimatedTimeIsInFuture = estimatedTime > currentTime;
		// An unset expireTime keeps its Long.MAX_VALUE default and never expires. The same holds
		// for an unset estimatedTime, which always counts as in the future.
		boolean doesNotExpire = expireTime > currentTime;
		return estimatedTimeIsInFuture && doesNotExpire;
	}

}

/*
 * Holds the selection criteria of a URA request as nullable filter lists, two boolean flags and
 * client identification, starting with a preset return list of stop point name, line name and
 * estimated time. The copy constructor puts every list into a new ArrayList, leaving the elements
 * shared, and copies the circle through UraCircle's copy constructor. Equality walks all filter
 * fields and both flags but ignores clientId and clientLocation, and hashCode uses those same
 * fields minus the circle, so equal queries always hash alike. Setters keep the caller's list
 * objects, so later changes to such a list change this query's equality and hash.
 */
package de.quavatra.realtime.app.ura.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The URA query defines selection criteria to limit the result set.
 */
public class UraQuery
{
	/**
	 * Field names for filters and the return list; their string values are used verbatim,
	 * including the mixed casing of observationTime and vehicleCurrentStopCode. STOP_POINT_NAME,
	 * LINE_NAME and ESTIMATED_TIME seed the default returnList below.
	 */
	public static final String BASE_VERSION = "baseversion";
	public static final String TOWARDS = "towards";
	public static final String LINE_NAME = "linename";
	public static final String DIRECTION_ID = "directionid";
	public static final String LINE_ID = "lineid";
	public static final String BEARING = "bearing";
	public static final String STOP_CODE_1 = "stopcode1";
	public static final String STOP_CODE_2 = "stopcode2";
	public static final String EXPIRE_TIME = "expiretime";
	public static final String OBSERVATION_TIME = "observationTime";
	public static final String ESTIMATED_TIME = "estimatedtime";
	public static final String PLANNED_DEPARTURE_TIME = "planneddeparturetime";
	public static final String RETURN_LIST = "returnlist";
	public static final String VEHICLE_ID = "vehicleid";
	public static final String STOP_POINT_NAME = "stoppointname";
	public static final String CIRCLE = "circle";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DESTINATION_TEXT = "destinationtext";
	public static final String DESTINATION_NAME = "destinationname";
	public static final String VISIT_NUMBER = "visitnumber";
	public static final String TRIP_ID = "tripid";
	public static final String STOP_POINT_TYPE = "stoppointtype";
	public static final String MESSAGE_UUID = "messageuuid";
	public static final String MESSAGE_TYPE = "messagetype";
	public static final String VEHICLE_CURRENT_STOP_CODE = "vehicleCurrentStopCode";
	public static final String VEHICLE_NEXT_STOP_CODE = "vehiclenextstopcode";
	public static final String VEHICLE_LATITUDE = "vehiclelatitude";
	public static final String VEHICLE_LONGITUDE = "vehiclelongitude";
	public static final String VEHICLE_HEADING = "heading";
	public static final String STOP_POINT_STATE = "stoppointstate";
	public static final String MESSAGE_TEXT = "messagetext";
	public static final String STOP_POINT_INDICATOR = "stoppointindicator";
	public static final String VEHICLE_LINE_NAME = "vehiclelinename";
	public static final String REGISTRATION_NUMBER = "registrationnumber";
	public static final String START_TIME = "starttime";
	public static final String MESSAGE_PRIORITY = "messagepriority";
	public static final String LOW_FLOOR_VEHICLE = "lowfloorvehicle";
	public static final String STOP_ID = "stopid";

	/** Return continuous updates of the same and further departures. */
	private boolean stream = false;

	/** Return stops near the departure. */
	private boolean stopAlso = false;

	/**
	 * The data elements included in the response for each departure. By
	 * default the stop point name, line name and estimated time are requested.
	 */
	private List<String> returnList = new ArrayList<String>(Arrays.asList(
			STOP_POINT_NAME, LINE_NAME, ESTIMATED_TIME));

	/**
	 * Area restriction, null when unset; it takes part in equals and toString but not in hashCode.
	 */
	private UraCircle circle = null;

	/**
	 * Limit the result set to the provided stop point names.
	 */
	private List<String> stopPointName = null;

	/**
	 * Limit the result set to the provided stop identifiers.
	 */
	private List<String> stopId = null;

	/**
	 * Limit the result set to the provided stop code 1.
	 */
	private List<String> stopCode1 = null;

	/**
	 * Limit the result set to the provided stop code 2.
	 */
	private List<String> stopCode2 = null;

	/**
	 * Like the lists around it, null here means the criterion is unset, which toString shows by
	 * leaving the entry out.
	 */
	private List<String> stopPointType = null;

	private List<String> towards = null;
	/**
	 * Number lists accept any Number subtype, so an Integer 5 and a Long 5 are different elements
	 * and make two otherwise identical queries unequal.
	 */
	private List<Number> bearing = null;
	private List<Number> stopPointState = null;

	/**
	 * Limit the result set to the provided visit numbers for the stop point.
	 */
	private List<Number> visitNumber = null;

	/**
	 * Limit the result set to the provided line identifiers.
	 */
	private List<String> lineId = null;

	/**
	 * Limit the result set to the provided line names.
	 */
	private List<String> lineName = null;

	/**
	 * Limit the result set to the provided trip or vehicle direction id.
	 */
	private String directionId = null;

	/**
	 * Limit the result set to the provided destination names.
	 */
	private List<String> destinationText = null;

	/**
	 * Limit the result set to the provided destination log names.
	 */
	private List<String> destinationName = null;

	/**
	 * Limit the result set to the provided vehicle ids.
	 */
	private List<String> vehicleId = null;
	
	/**
	 * Limit the result set to the provided trip ids.
	 */
	private List<String> tripId = null;
	
	/**
	 * Kept as Numbers, unlike the vehicle ids, which are Strings.
	 */
	private List<Number> registrationNumber = null;

	/**
	 * The importance of the stop point.
	 */
	private List<String> stopPointIndicator = null;

	/**
	 * The type of the situation message.
	 */
	private List<Number> messageType = null;

	/**
	 * The priority of the situation message.
	 */
	private List<Number> messagePriority = null;

	/** A way to identify the client application. */
	private String clientId = null;

	/**
	 * The current location of the client application.
	 */
	private String clientLocation = null;

	/**
	 * Leaves every filter null and both flags false, with only the default return list set.
	 */
	public UraQuery()
	{
		super();
	}

	/**
	 * Copies the provided query; the contained lists are copied as well. The
	 * client id and client location are not copied.
	 * 
	 * @param rhs
	 *            The query to copy.
	 */
	public UraQuery(UraQuery rhs)
	{
		// Setters are used instead of direct field access, so a subclass overriding a setter sees
		// these calls during construction.
		setStream(rhs.isStream());
		setStopAlso(rhs.isStopAlso());
		// The return list needs an explicit null branch because its field starts non-null; without
		// it, copying a query whose return list was cleared would bring back the three default
		// entries.
		if (rhs.getReturnList() != null)
		{
			setReturnList(new ArrayList<String>(rhs.getReturnList()));
		}
		else
		{
			setReturnList(null);
		}

		// The remaining fields already start as null, so skipping a null source leaves the copy
		// unset; each non-null list becomes a new ArrayList, so adding to the copy's list leaves
		// rhs untouched.
		if (rhs.getCircle() != null)
		{
			setCircle(new UraCircle(rhs.getCircle()));
		}
		if (rhs.getStopPointName() != null)
		{
			setStopPointName(new ArrayList<String>(rhs.getStopPointName()));
		}
		if (rhs.getStopId() != null)
		{
			setStopId(new ArrayList<String>(rhs.getStopId()));
		}
		if (rhs.getStopCode1() != null)
		{
			setStopCode1(new ArrayList<String>(rhs.getStopCode1()));
		}
		if (rhs.getStopCode2() != null)
		{
			setStopCode2(new ArrayList<String>(rhs.getStopCode2()));
		}
		if (rhs.getStopPointType() != null)
		{
			setStopPointType(new ArrayList<String>(rhs.getStopPointType()));
		}
		if (rhs.getTowards() != null)
		{
			setTowards(new ArrayList<String>(rhs.getTowards()));
		}
		if (rhs.getBearing() != null)
		{
			setBearing(new ArrayList<Number>(rhs.getBearing()));
		}
		if (rhs.getStopPointState() != null)
		{
			setStopPointState(new ArrayList<Number>(rhs.getStopPointState()));
		}
		if (rhs.getVisitNumber() != null)
		{
			setVisitNumber(new ArrayList<Number>(rhs.getVisitNumber()));
		}
		if (rhs.getLineId() != null)
		{
			setLineId(new ArrayList<String>(rhs.getLineId()));
		}
		if (rhs.getLineName() != null)
		{
			setLineName(new ArrayList<String>(rhs.getLineName()));
		}
		// A String needs no copy, so the reference is shared.
		if (rhs.getDirectionId() != null)
		{
			setDirectionId(rhs.getDirectionId());
		}
		if (rhs.getDestinationText() != null)
		{
			setDestinationText(new ArrayList<String>(rhs.getDestinationText()));
		}
		if (rhs.getDestinationName() != null)
		{
			setDestinationName(new ArrayList<String>(rhs.getDestinationName()));
		}
		if (rhs.getVehicleId() != null)
		{
			setVehicleId(new ArrayList<String>(rhs.getVehicleId()));
		}
		if (rhs.getTripId() != null)
		{
			setTripId(new ArrayList<String>(rhs.getTripId()));
		}
		if (rhs.getRegistrationNumber() != null)
		{
			setRegistrationNumber(new ArrayList<Number>(rhs
					.getRegistrationNumber()));
		}
		if (rhs.getStopPointIndicator() != null)
		{
			setStopPointIndicator(new ArrayList<String>(rhs
					.getStopPointIndicator()));
		}
		if (rhs.getMessageType() != null)
		{
			setMessageType(new ArrayList<Number>(rhs.getMessageType()));
		}
		if (rhs.getMessagePriority() != null)
		{
			setMessagePriority(new ArrayList<Number>(rhs.getMessagePriority()));
		}
	}

	@Override
	public String toString()
	{
		// Null lists are left out, but directionId is always printed, as "directionId=null" when
		// unset; messagePriority, the last entry, carries no trailing separator.
		return "UraQuery [stream="
				+ stream
				+ ", stopAlso="
				+ stopAlso
				+ ", "
				+ (returnList != null ? "returnList=" + returnList + ", "
						: "")
				+ (circle != null ? "circle=" + circle + ", " : "")
				+ (stopPointName != null ? "stopPointName=" + stopPointName
						+ ", " : "")
				+ (stopId != null ? "stopId=" + stopId + ", " : "")
				+ (stopCode1 != null ? "stopCode1=" + stopCode1 + ", " : "")
				+ (stopCode2 != null ? "stopCode2=" + stopCode2 + ", " : "")
				+ (stopPointType != null ? "stopPointType=" + stopPointType
						+ ", " : "")
				+ (towards != null ? "towards=" + towards + ", " : "")
				+ (bearing != null ? "bearing=" + bearing + ", " : "")
				+ (stopPointState != null ? "stopPointState=" + stopPointState
						+ ", " : "")
				+ (visitNumber != null ? "visitNumber=" + visitNumber + ", "
						: "")
				+ (lineId != null ? "lineId=" + lineId + ", " : "")
				+ (lineName != null ? "lineName=" + lineName + ", " : "")
				+ "directionId="
				+ directionId
				+ ", "
				+ (destinationText != null ? "destinationText="
						+ destinationText + ", " : "")
				+ (destinationName != null ? "destinationName="
						+ destinationName + ", " : "")
				+ (vehicleId != null ? "vehicleId=" + vehicleId + ", " : "")
				+ (tripId != null ? "tripId=" + tripId + ", " : "")
				+ (registrationNumber != null ? "registrationNumber="
						+ registrationNumber + ", " : "")
				+ (stopPointIndicator != null ? "stopPointIndicator="
						+ stopPointIndicator + ", " : "")
				+ (messageType != null ? "messageType=" + messageType + ", "
						: "")
				+ (messagePriority != null ? "messagePriority="
						+ messagePriority : "") + "]";
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// plain UraQuery with the same fields, which keeps equals symmetric when a subclass widens
		// equalsImplementation.
		if (this == obj)
		{
			result = true;
		}
		else if (obj != null)
		{
			if (getClass() == obj.getClass())
			{
				result = equalsImplementation(obj);
			}
		}
		return result;
	}

	/**
	 * Built from the same fields as equals, except circle, so the hash does not rely on
	 * UraCircle's own hashCode.
	 */
	@Override
	public int hashCode()
	{
		// Arrays.hashCode counts a null element as 0 and defers to List.hashCode otherwise, so two
		// queries whose lists hold the same elements in the same order hash alike even when they
		// are different list objects; the booleans are autoboxed.
		return Arrays.hashCode(new Object[] { bearing, destinationName,
				destinationText, directionId, lineId, lineName,
				messagePriority, messageType, registrationNumber, returnList,
				stopAlso, stopCode1, stopCode2, stopId, stopPointIndicator,
				stopPointName, stopPointState, stopPointType, stream, towards,
				tripId, vehicleId, visitNumber });
	}

	protected boolean equalsImplementation(Object obj)
	{
		// The cast is safe because equals has already checked that both objects have the same
		// class; subclasses can override this method and combine their own checks with this one.
		final UraQuery other = (UraQuery) obj;

		// Each nullable field counts as equal when both sides are null or when equals holds; List
		// equality depends on order, so ["A","B"] and ["B","A"] make the queries differ.
		return (this.bearing == null ? other.bearing == null
						: this.bearing.equals(other.bearing))
				&& (this.circle == null ? other.circle == null
						: this.circle.equals(other.circle))
				&& (this.destinationName == null ? other.destinationName == null
						: this.destinationName.equals(other.destinationName))
				&& (this.destinationText == null ? other.destinationText == null
						: this.destinationText.equals(other.destinationText))
				&& (this.directionId == null ? other.directionId == null
						: this.directionId.equals(other.directionId))
				&& (this.lineId == null ? other.lineId == null
						: this.lineId.equals(other.lineId))
				&& (this.lineName == null ? other.lineName == null
						: this.lineName.equals(other.lineName))
				&& (this.messagePriority == null ? other.messagePriority == null
						: this.messagePriority.equals(other.messagePriority))
				&& (this.messageType == null ? other.messageType == null
						: this.messageType.equals(other.messageType))
				&& (this.registrationNumber == null ? other.registrationNumber == null
						: this.registrationNumber.equals(other.registrationNumber))
				&& (this.returnList == null ? other.returnList == null
						: this.returnList.equals(other.returnList))
				&& this.stopAlso == other.stopAlso
				&& (this.stopCode1 == null ? other.stopCode1 == null
						: this.stopCode1.equals(other.stopCode1))
				&& (this.stopCode2 == null ? other.stopCode2 == null
						: this.stopCode2.equals(other.stopCode2))
				&& (this.stopId == null ? other.stopId == null
						: this.stopId.equals(other.stopId))
				&& (this.stopPointIndicator == null ? other.stopPointIndicator == null
						: this.stopPointIndicator.equals(other.stopPointIndicator))
				&& (this.stopPointName == null ? other.stopPointName == null
						: this.stopPointName.equals(other.stopPointName))
				&& (this.stopPointState == null ? other.stopPointState == null
						: this.stopPointState.equals(other.stopPointState))
				&& (this.stopPointType == null ? other.stopPointType == null
						: this.stopPointType.equals(other.stopPointType))
				&& this.stream == other.stream
				&& (this.towards == null ? other.towards == null
						: this.towards.equals(other.towards))
				&& (this.tripId == null ? other.tripId == null
						: this.tripId.equals(other.tripId))
				&& (this.vehicleId == null ? other.vehicleId == null
						: this.vehicleId.equals(other.vehicleId))
				&& (this.visitNumber == null ? other.visitNumber == null
						: this.visitNumber.equals(other.visitNumber));
	}

	public boolean isStream()
	{
		return stream;
	}

	public void setStream(boolean stream)
	{
		this.stream = stream;
	}

	public boolean isStopAlso()
	{
		return stopAlso;
	}

	public void setStopAlso(boolean stopAlso)
	{
		this.stopAlso = stopAlso;
	}

	/**
	 * The live list is returned, so callers that add to it change this query directly.
	 */
	public List<String> getReturnList()
	{
		return returnList;
	}

	/**
	 * Passing null removes the return list entirely, unlike the empty default of a fresh query;
	 * the given list is stored as is.
	 */
	public void setReturnList(List<String> returnList)
	{
		this.returnList = returnList;
	}

	public UraCircle getCircle()
	{
		return circle;
	}

	/**
	 * The circle is stored by reference; since UraCircle is immutable, sharing it between queries
	 * is harmless.
	 */
	public void setCircle(UraCircle circle)
	{
		this.circle = circle;
	}

	public List<String> getStopPointName()
	{
		return stopPointName;
	}

	public void setStopPointName(List<String> stopPointName)
	{
		this.stopPointName = stopPointName;
	}

	public List<String> getStopId()
	{
		return stopId;
	}

	public void setStopId(List<String> stopId)
	{
		this.stopId = stopId;
	}

	public List<String> getStopCode1()
	{
		return stopCode1;
	}

	public void setStopCode1(List<String> stopCode1)
	{
		this.stopCode1 = stopCode1;
	}

	public List<String> getStopCode2()
	{
		return stopCode2;
	}

	public void setStopCode2(List<String> stopCode2)
	{
		this.stopCode2 = stopCode2;
	}

	public List<String> getStopPointType()
	{
		return stopPointType;
	}

	public void setStopPointType(List<String> stopPointType)
	{
		this.stopPointType = stopPointType;
	}

	public List<String> getTowards()
	{
		return towards;
	}

	public void setTowards(List<String> towards)
	{
		this.towards = towards;
	}

	public List<Number> getBearing()
	{
		return bearing;
	}

	public void setBearing(List<Number> bearing)
	{
		this.bearing = bearing;
	}

	public List<Number> getStopPointState()
	{
		return stopPointState;
	}

	public void setStopPointState(List<Number> stopPointState)
	{
		this.stopPointState = stopPointState;
	}

	public List<Number> getVisitNumber()
	{
		return visitNumber;
	}

	public void setVisitNumber(List<Number> visitNumber)
	{
		this.visitNumber = visitNumber;
	}

	public List<String> getLineId()
	{
		return lineId;
	}

	public void setLineId(List<String> lineId)
	{
		this.lineId = lineId;
	}

	public List<String> getLineName()
	{
		return lineName;
	}

	public void setLineName(List<String> lineName)
	{
		this.lineName = lineName;
	}

	public String getDirectionId()
	{
		return directionId;
	}

	/**
	 * A single String, unlike the list-valued filters, so only one direction can be selected.
	 */
	public void setDirectionId(String directionId)
	{
		this.directionId = directionId;
	}

	public List<String> getDestinationText()
	{
		return destinationText;
	}

	public void setDestinationText(List<String> destinationText)
	{
		this.destinationText = destinationText;
	}

	public List<String> getDestinationName()
	{
		return destinationName;
	}

	public void setDestinationName(List<String> destinationName)
	{
		this.destinationName = destinationName;
	}

	public List<String> getVehicleId()
	{
		return vehicleId;
	}

	public void setVehicleId(List<String> vehicleId)
	{
		this.vehicleId = vehicleId;
	}

	public List<String> getTripId()
	{
		return tripId;
	}

	public void setTripId(List<String> tripId)
	{
		this.tripId = tripId;
	}

	public List<Number> getRegistrationNumber()
	{
		return registrationNumber;
	}

	public void setRegistrationNumber(List<Number> registrationNumber)
	{
		this.registrationNumber = registrationNumber;
	}

	public List<String> getStopPointIndicator()
	{
		return stopPointIndicator;
	}

	public void setStopPointIndicator(List<String> stopPointIndicator)
	{
		this.stopPointIndicator = stopPointIndicator;
	}

	public List<Number> getMessageType()
	{
		return messageType;
	}

	public void setMessageType(List<Number> messageType)
	{
		this.messageType = messageType;
	}

	public List<Number> getMessagePriority()
	{
		return messagePriority;
	}

	public void setMessagePriority(List<Number> messagePriority)
	{
		this.messagePriority = messagePriority;
	}

	/**
	 * clientId and clientLocation are left out of the copy constructor, equals, hashCode and
	 * toString, so two queries differing only in client data are equal.
	 */
	public String getClientId()
	{
		return clientId;
	}

	public String getClientLocation()
	{
		return clientLocation;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public void setClientLocation(String clientLocation)
	{
		this.clientLocation = clientLocation;
	}
}

package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is responsible to parse the JSON array from a URA server response.
 * 
 */
public class UraJsonResponseParser {

	/**
	 * Tag for the verbose log calls in the vehicle parsers.
	 */
	private static final String TAG = UraJsonResponseParser.class.getSimpleName();
	
	/**
	 * The URA query of which this is the response.
	 */
	private UraQuery query = null;
	
	/**
	 * Create a new URA response parser for the specified URA query.
	 * 
	 * @param query
	 *            the URA query of which this is the response
	 */
	public UraJsonResponseParser(UraQuery query) {
		// The query must be the one whose return list produced the response. Every column lookup
		// below depends on it, and a null query fails on the first return-list check.
		super();
		this.query = query;
	}
	
	/**
	 * Parse the response result of the specified JSON array.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parsing
	 *            failed.
	 * @return the Parsed {@link UraResponse}
	 * @throws JSONException
	 *             if the specified {@code jsonArray} was not correct and cannot
	 *             be parsed
	 */
	public UraResponse parseResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		// The element count is checked before element 0 is read. Even the shortest response, the
		// base version, reads a value at index 1. Shorter arrays fail here with error code 1.
		if (jsonArray.length() < 2) {
			throw UraException.newResponseException("Any JSON array from a URA server response "
					+ "must contain atleast two items. jsonArray.length()=" + jsonArray.length()
					+ "\nJSON string was:\n" + jsonString,
					1, null, jsonArray,jsonString);
		}
		
		Object response = jsonArray.get(0);
		
		// Element 0 is the response type code. A numeric string such as "1" is not a Number and is
		// rejected with code 2.
		if (!(response instanceof Number)) {
			throw UraException.newResponseException("First element in JSON"
					+ "response is not a number.\nJSON string was:\n" + jsonString,
					2, null, jsonArray,jsonString);
		}
		
		UraResponse uraResponse = null;
		
		// intValue truncates, so a type code of 1.7 dispatches as PREDICTION_RESPONSE.
		switch (((Number)response).intValue()) {
		
		case UraResponse.STOP_INFORMATION_RESPONSE:
			uraResponse = parseStopInformationResponse(jsonArray, jsonString);
			break;
			
		case UraResponse.PREDICTION_RESPONSE:
			uraResponse = parsePredictionResponse(jsonArray, jsonString);
			break;
			
		case UraResponse.FLEXIBLE_MESSAGE_RESPONSE:
			uraResponse = parseFlexibleMessageResponse(jsonArray, jsonString);
			break;
			
		case UraResponse.BASE_VERSION_RESPONSE:
			uraResponse = parseBaseVersionResponse(jsonArray, jsonString);
			break;
			
		case UraResponse.URA_VERSION_RESPONSE:
			uraResponse = parseUraVersionResponse(jsonArray, jsonString);
			break;
			
		case UraResponse.URA_VEHICLE_MESSAGE_RESPONSE:
			uraResponse = parseUraVehicleMessageResponse(jsonArray, jsonString);
			break;
			
		case UraResponse.URA_VEHICLE_LOCATION_RESPONSE:
			uraResponse = parseUraVehicleLocationResponse(jsonArray, jsonString);
			break;
		
		default:
			// Codes with no case, such as 5 to 7, end here with error code 8 and no partial
			// response.
			throw UraException.newResponseException(
					"The server response" + "describes an unknown type " + ((Number)response).intValue() + 
					" which cannot be parsed.\nJSON string was:\n" + jsonString,
					8, null, jsonArray,jsonString);
		}
		
		return uraResponse;
	}
	
	/**
	 * Check if the element at the specified {@code index} in the {@code
	 * jsonArray} is of the specified {@code type}. Otherwise throw a
	 * {@link UraException} with an appropriate error message.
	 * 
	 * @param <T> the type of the T
	 * @param clazz
	 *            the class of the expected type of element at the specified
	 *            index
	 * @param uraResponse the response which is currently receiving response parts
	 * @param jsonArray
	 *            the {@link JSONArray} to be checked
	 * @param jsonString
	 *            the JSONString to show in an error message when the parsing
	 *            failed.
	 * @param index
	 *            the index for the element to be checked
	 * @throws JSONException
	 */
	private <T> boolean checkCorrectType(Class<T> clazz, UraResponse uraResponse, JSONArray jsonArray, String jsonString, int index) throws JSONException {

		// This passes on a JSON null or a missing index (isNull is true for both), on an element
		// of the given class or a subclass, and on a Number where a String is expected. The last
		// case works because getString returns a number's text. The class test is exact, so a
		// Long.class check rejects a value the JSON library holds as an Integer.
		if ( !(jsonArray.isNull(index) || clazz.isAssignableFrom(jsonArray.get(index).getClass())
				|| (clazz.isAssignableFrom(String.class) && Number.class.isAssignableFrom(jsonArray.get(index)
						.getClass()))) ) {
			throw UraException.newResponseException("The element at index " + index
					+ " of the response array should be of type " + clazz
					+ ", but instead is of type "
					+ jsonArray.get(index).getClass() + "(" + jsonArray.get(index).toString() + ").\nJSON string was:\n"
					+ jsonString, 3,
					uraResponse, jsonArray, jsonString);
		}
		// This never returns false; it returns true or throws. In the callers' conditions, only
		// the return-list test can skip a field.
		return true;
	}

	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by looping through all columns of the query's return list and
	 * checking if the returned value has the correct type. If everything is
	 * fine, the value is stored into the {@link UraStopInformationResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parsing
	 *            failed.
	 * @return the parsed {@link UraStopInformationResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraStopInformationResponse parseStopInformationResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		
		UraStopInformationResponse uraResponse = new UraStopInformationResponse();
		
		parseStopInformationResponse(uraResponse, jsonArray, jsonString);
		
		return uraResponse;
	}
	
	/**
	 * Parse the data into parts from specified jsonArray and 
	 * Create {@link UraStopInformationResponse} out of this data and write it into the given <b>uraResponse</b>
	 *
	 * @param uraResponse the response which is currently receiving response parts
	 * @param jsonArray the jsonArray with the parts
	 * @param jsonString the whole responseString
	 * @return the last(highest) index which was parsed by this method 
	 * @throws JSONException if something is wrong with the jsonArray
	 */
	private int parseStopInformationResponse(UraStopInformationResponse uraResponse, JSONArray jsonArray, String jsonString) throws JSONException {
		
		// Index 0 holds the type code, so values start at 1.
		int index = 1;
		
		// Columns are read in this fixed order. A requested field takes the next slot, and an
		// unrequested one takes none. The order must match the order the server writes the
		// columns, or every later value shifts into the wrong field.
		if (query.getReturnList().contains("stoppointname") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopPointName(jsonArray.getString(index++));
		}
		
		if (query.getReturnList().contains("stopid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopId(jsonArray.getString(index++));
		}
		
		if (query.getReturnList().contains("stopcode1") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopCode1(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("stopcode2") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopCode2(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("stoppointtype") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopPointType(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("towards") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setTowards(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("bearing") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
				// getInt truncates a fractional number, so a bearing of 90.9 is stored as 90.
				uraResponse.setBearing(jsonArray.getInt(index++));
		}
		if (query.getReturnList().contains("stoppointindicator") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopPointIndicator(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("stoppointstate") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setStopPointState(jsonArray.getInt(index++));
		}
		if (query.getReturnList().contains("latitude") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
				// Coordinates are read as doubles, so an integral value such as 52 becomes 52.0.
				uraResponse.setLatitude(jsonArray.getDouble(index++));
		}
		if (query.getReturnList().contains("longitude") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setLongitude(jsonArray.getDouble(index++));
		}
		// This returns the next unread position, not the last one read. With only stoppointname
		// and stopid requested, it returns 3. The subclass parsers continue reading from here.
		return index;
	}
	
	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by looping through all columns of the query's return list and
	 * checking if the returned value has the correct type. If everything is
	 * fine, the value is stored into the {@link UraPredictionResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parsing
	 *            failed.
	 * @return the parsed {@link UraPredictionResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraPredictionResponse parsePredictionResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		UraPredictionResponse uraResponse = new UraPredictionResponse();
		
		// Prediction rows begin with the stop-information columns, so the prediction columns start
		// where that prefix ends.
		int index = parseStopInformationResponse(uraResponse, jsonArray, jsonString);
		
		if (query.getReturnList().contains("visitnumber") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setVisitNumber(jsonArray.getInt(index++));
		}
		if (query.getReturnList().contains("lineid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setLineId(jsonArray.getString(index++));

		}
		if (query.getReturnList().contains("linename") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setLineName(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("directionid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setDirectionId(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("destinationtext") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setDestinationText(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("destinationname") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setDestinationName(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("vehicleid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			// a numeric vehicle id of zero or less means that no vehicle is assigned
			if (!Number.class.isAssignableFrom(jsonArray.get(index).getClass())
					|| jsonArray.getInt(index) > 0) {
				uraResponse.setVehicleId(jsonArray.getString(index));
			} else {
				uraResponse.setVehicleId(null);
			}
			index++;
		}
		if (query.getReturnList().contains("tripid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setTripId(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("registrationnumber") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setRegistrationNumber(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("estimatedtime") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setEstimatedTime(jsonArray.getLong(index++));
		}
		if (query.getReturnList().contains("planneddeparturetime") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setPlannedDepartureTime(jsonArray.getLong(index++));
		}
		if (query.getReturnList().contains("lowfloorvehicle") && checkCorrectType(Boolean.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setLowFloorVehicle(jsonArray.getBoolean(index++));
		}
		if (query.getReturnList().contains("expiretime") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			// This is the last column, so index is not advanced.
			uraResponse.setExpireTime(jsonArray.getLong(index));
		}
		
		return uraResponse;
	}
	
	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by looping through all columns of the query's return list and
	 * checking if the returned value has the correct type. If everything is
	 * fine, the value is stored into the {@link UraFlexibleMessageResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parsing
	 *            failed.
	 * @return the parsed {@link UraFlexibleMessageResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraFlexibleMessageResponse parseFlexibleMessageResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		UraFlexibleMessageResponse uraResponse = new UraFlexibleMessageResponse();
		
		// Flexible messages also begin with the stop-information columns.
		int index = parseStopInformationResponse(uraResponse, jsonArray, jsonString);
		
		if (query.getReturnList().contains("messageuuid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setMessageUuid(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("messagetype") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setMessageType(jsonArray.getInt(index++));
		}
		if (query.getReturnList().contains("messagepriority") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			// shortValue keeps only the low 16 bits, so a priority of 70000 becomes 4464.
			uraResponse.setMessagePriority(((Number) (jsonArray.get(index++))).shortValue());
		}
		if (query.getReturnList().contains("messagetext") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setMessageText(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("starttime") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setStartTime(jsonArray.getLong(index++));
		}
		if (query.getReturnList().contains("expiretime") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			// This is the last column, so index is not advanced.
			uraResponse.setExpireTime(jsonArray.getLong(index));
		}
		
		return uraResponse;
	}
	
	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by checking if the first value has the correct type. If everything
	 * is fine, the (version) value is stored into the
	 * {@link UraBaseVersionResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parasing
	 *            failed.
	 * @return the parsed {@link UraBaseVersionResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraBaseVersionResponse parseBaseVersionResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		UraBaseVersionResponse uraResponse = new UraBaseVersionResponse();
		
		// The version is always at index 1, whatever the query's return list says.
		if (checkCorrectType(String.class, uraResponse, jsonArray, jsonString, 1)) {
			uraResponse.setVersion(jsonArray.getString(1));
		}
		
		return uraResponse;
	}
	
	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by checking if the first two values have the correct types. If
	 * everything is fine, the values are stored into the
	 * {@link UraUraVersionResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parasing
	 *            failed.
	 * @return the parsed {@link UraUraVersionResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraUraVersionResponse parseUraVersionResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		UraUraVersionResponse uraResponse = new UraUraVersionResponse();
		
		// The URA version row has fixed positions: the version at 1 and the timestamp at 2. The
		// return list is not consulted.
		int index = 1;
		
		if (checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setVersion(jsonArray.getString(index++));
		}
		// If index 2 is missing, isNull lets the check pass and getLong throws a JSONException.
		if (checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setTimeStamp(jsonArray.getLong(index));
		}
		
		return uraResponse;
	}
	
	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by looping through all columns of the query's return list and
	 * checking if the returned value has the correct type. If everything is
	 * fine, the value is stored into the {@link UraVehicleLocationResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parasing
	 *            failed.
	 * @return the parsed {@link UraVehicleLocationResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraVehicleLocationResponse parseUraVehicleLocationResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		if (Log.V) Log.v(TAG, "parseUraVehicleLocationResponse");
		UraVehicleLocationResponse uraResponse = new UraVehicleLocationResponse();
		
		int index = 1;
		if (query.getReturnList().contains("vehicleid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setVehicleId(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("tripid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setTripId(jsonArray.getString(index++));
		}
		// The remaining columns are read only when the array has more than three elements, that
		// is, more than the type code plus vehicle and trip. For shorter rows, only vehicleid and
		// tripid can be set.
		if(jsonArray.length()>3) {
			// The Long and Double checks are exact class tests. They do not accept any Number as
			// the stop-information parser does.
			if (query.getReturnList().contains("observationTime") && checkCorrectType(Long.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setObservationTime(jsonArray.getLong(index++));
			}
			if (query.getReturnList().contains("vehiclelongitude") && checkCorrectType(Double.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setVehicleLongitude(jsonArray.getDouble(index++));
			}
			if (query.getReturnList().contains("vehiclelatitude") && checkCorrectType(Double.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setVehicleLatitude(jsonArray.getDouble(index++));
			}
			if (query.getReturnList().contains("heading") && checkCorrectType(Number.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setHeading(jsonArray.getLong(index++));
			}
			if (query.getReturnList().contains("vehiclelinename") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setVehicleLineName(jsonArray.getString(index++));
			}
			if (query.getReturnList().contains("vehicleCurrentStopCode") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				uraResponse.setVehicleCurrentStopCode(jsonArray.getString(index++));
			}
			if (query.getReturnList().contains("vehiclenextstopcode") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
				// This is the last column, so index is not advanced.
				uraResponse.setVehicleNextStopCode(jsonArray.getString(index));
			}
		}
		return uraResponse;
	}
	
	/**
	 * Parse the specified {@code response} for getting all the values. This is
	 * done by looping through all columns of the query's return list and
	 * checking if the returned value has the correct type. If everything is
	 * fine, the value is stored into the {@link UraVehicleMessageResponse}.
	 * 
	 * @param jsonArray
	 *            the response from the server
	 * @param jsonString
	 *            the JSONString to show in an error message when the parsing
	 *            failed.
	 * @return the parsed {@link UraVehicleMessageResponse} for the specified
	 *         {@code response}
	 * @throws JSONException
	 */
	private UraVehicleMessageResponse parseUraVehicleMessageResponse(JSONArray jsonArray, String jsonString) throws JSONException {
		if (Log.V) Log.v(TAG, "parseUraVehicleMessageResponse");
		UraVehicleMessageResponse uraResponse = new UraVehicleMessageResponse();
		
		int index = 1;
		// Vehicle messages have no stop-information prefix and start directly at index 1.
		if (query.getReturnList().contains("vehicleid") && checkCorrectType(String.class, uraResponse, jsonArray, jsonString, index)) {
			uraResponse.setVehicleId(jsonArray.getString(index++));
		}
		if (query.getReturnList().contains("lowfloorvehicle") && checkCorrectType(Boolean.class, uraResponse, jsonArray, jsonString, index)) {
			// This is the last column, so index is not advanced.
			uraResponse.setLowFloorVehicle(jsonArray.getBoolean(index));
		}
		return uraResponse;
	}
	
	public UraQuery getQuery() {
		return query;
	}
}

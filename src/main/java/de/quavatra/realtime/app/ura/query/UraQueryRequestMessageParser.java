/*
 * Builds the URL query string and the endpoint suffix for a URA request from a UraQuery.
 * createRequestMessage walks the query's parameters in a fixed order and appends each non-null one
 * as a "Name=value&" segment, then drops the final '&'. Checked parameters go through a check
 * method that either returns true or throws a UraException carrying a numeric code and the
 * parameter name, so a bad value aborts the whole message rather than being skipped. The version
 * argument gates StopAlso (version 1) and the client parameters (version 2). All methods are
 * static and share no state.
 */
package de.quavatra.realtime.app.ura.query;

import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.util.UraQueryMessageUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class UraQueryRequestMessageParser {

	/**
	 * Combines stream/instant, the method version and an optional SIL type, e.g. a stream query
	 * with methodVersion 1 and silType 2 gives "stream_V1.2", while an instant query with version
	 * 2 and silType -1 gives "instant_V2".
	 */
	public static String createEndPointSuffix(UraQuery query,
			int methodVersion, int silType) {
		String endPoint = query.isStream() ? "stream" : "instant";
		endPoint += "_V" + methodVersion;
		if (silType >= 0)
			endPoint += "." + silType;
		return endPoint;
	}

	public static String createRequestMessage(UraQuery query, int version)
			throws UnsupportedEncodingException {
		// The ReturnList step below always appends a segment, because checkReturnList either
		// returns true or throws, so the string is never empty when the trailing '&' is cut off at
		// the end.
		String request = "";
		// ura version 1
		if (version == 1) {
			// The boolean is rendered as "true" or "false".
			request += "StopAlso=" + query.isStopAlso() + "&";
		}
		// without an explicit ReturnList a default one is requested
		if (query.getReturnList() == null) {
			request += "ReturnList=StopPointName,LineName,EstimatedTime" + "&";
		} else if (checkReturnList(query)) {
			request += "ReturnList="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getReturnList()) + "&";
		}

		// checkCircle throws instead of returning false, so this condition only skips the segment
		// when there is no circle; the radius itself is not range-checked.
		if (query.getCircle() != null && checkCircle(query)) {
			request += "Circle=" + query.getCircle().getLatitude() + ","
					+ query.getCircle().getLongitude() + ","
					+ query.getCircle().getRadiusInM() + "&";
		}

		if (query.getStopPointName() != null) {
			request += "StopPointName="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopPointName()) + "&";
		}
		if (query.getStopId() != null) {
			request += "StopId="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopId()) + "&";
		}
		if (query.getStopCode1() != null) {
			request += "StopCode1="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopCode1()) + "&";
		}
		if (query.getStopCode2() != null) {
			request += "StopCode2="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopCode2()) + "&";
		}
		if (query.getStopPointType() != null) {
			request += "StopPointType="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopPointType()) + "&";
		}
		if (query.getTowards() != null) {
			request += "Towards="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getTowards()) + "&";
		}

		// checkBearing first runs the non-negative integer check and then the upper bound, so both
		// kinds of error can surface here.
		if (query.getBearing() != null && checkBearing(query)) {
			request += "Bearing="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getBearing()) + "&";
		}

		// A list that holds a Double or a negative number throws here instead of being left out of
		// the message.
		if (query.getStopPointState() != null
				&& checkPositiveInteger(query.getStopPointState(), query,
						"stoppointstate")) {
			request += "StopPointState="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopPointState()) + "&";
		}

		if (query.getVisitNumber() != null
				&& checkPositiveInteger(query.getVisitNumber(), query,
						"visitnumber")) {
			request += "VisitNumber="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getVisitNumber()) + "&";
		}
		if (query.getLineId() != null) {
			request += "LineId="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getLineId()) + "&";
		}

		if (query.getLineName() != null) {
			request += "LineName="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getLineName()) + "&";
		}

		// DirectionId is a single string, validated to "1" or "2" and written as-is without list
		// formatting.
		if (query.getDirectionId() != null && checkDirectionId(query)) {
			request += "DirectionId=" + query.getDirectionId() + "&";
		}

		if (query.getDestinationText() != null) {
			request += "DestinationText="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getDestinationText()) + "&";
		}

		if (query.getDestinationName() != null) {
			request += "DestinationName="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getDestinationName()) + "&";
		}

		if (query.getVehicleId() != null) {
			request += "VehicleId="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getVehicleId()) + "&";
		}

		if (query.getTripId() != null) {
			request += "TripId="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getTripId()) + "&";
		}

		if (query.getRegistrationNumber() != null) {
			request += "RegistrationNumber="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getRegistrationNumber()) + "&";
		}

		if (query.getStopPointIndicator() != null) {
			request += "StopPointIndicator="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getStopPointIndicator()) + "&";
		}

		if (query.getMessageType() != null
				&& checkPositiveInteger(query.getMessageType(), query,
						"messagetype")) {
			request += "MessageType="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getMessageType()) + "&";
		}

		if (query.getMessagePriority() != null
				&& checkMessagePriority(query)) {
			request += "MessagePriority="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getMessagePriority())
							+ "&";
		}
		// client parameters are only sent with ura version 2
		if (query.getClientId() != null && version == 2) {
			request += "ClientId=" + query.getClientId() + "&";
		}
		if (query.getClientLocation() != null && version == 2) {
			request += "clientLocation=" + query.getClientLocation() + "&";
		}
		// strip the trailing '&'
		String requestMessage = request.substring(0, request.length() - 1);
		return requestMessage;
	}

	/*
	 * Query checks: user provided arguments are validated before they are put
	 * into the request.
	 */

	private static boolean checkCircle(UraQuery query) {
		// The bounds are inclusive, so latitude 90 and longitude -180 pass; any value outside
		// throws with code 1.
		if (query.getCircle().getLatitude() < -90
				|| query.getCircle().getLatitude() > 90
				|| query.getCircle().getLongitude() < -180
				|| query.getCircle().getLongitude() > 180) {
			throw UraException.newQueryException(
					"The query contains an invalid circle, that is not mapable to geographic cordinates.",
					1, query, "circle");
		}
		return true;
	}

	/**
	 * Accepts only Byte, Short, Integer or Long values that are zero or greater; an empty list
	 * returns true. For [3, -1] the loop passes 3 and then throws code 9 on -1, whereas [2.0]
	 * throws code 8 because a Double is rejected by type even though its value is integral.
	 */
	private static boolean checkPositiveInteger(List<Number> posIntegers,
			UraQuery query, String parameterName) {
		for (Number posInteger : posIntegers) {
			if ((posInteger instanceof Byte)
					|| (posInteger instanceof Short)
					|| (posInteger instanceof Integer)
					|| (posInteger instanceof Long)) {
				// Zero passes because the test is strictly below zero.
				if (posInteger.longValue() < 0) {
					throw UraException.newQueryException("The query parameter "
							+ parameterName
							+ " only takes positive integers. " + posInteger
							+ " is not positive.\nThe complete query was:\n"
							+ query.toString(),
							9, query,
							parameterName);
				}
			} else {
				throw UraException.newQueryException(
						"The query parameter "
								+ parameterName
								+ " only takes positive integers. "
								+ posInteger
								+ " is not positive.\nThe complete query was:\n"
								+ query.toString(),
								8, query,
								parameterName);
			}
		}
		return true;
	}

	private static boolean checkReturnList(UraQuery query) {
		// Entries are lowercased with Locale.US before lookup, so "EstimatedTime" matches
		// "estimatedtime" whatever the device's default locale. The set is rebuilt on every call.
		final HashSet<String> allowedArguments = new HashSet<String>(
				Arrays.asList(new String[] { "stoppointname", "stopid",
						"stopcode1", "stopcode2", "stoppointtype", "towards",
						"bearing", "stoppointindicator", "stoppointstate",
						"visitnumber", "lineid", "linename", "directionid",
						"destinationtext", "destinationname", "vehicleid",
						"tripid", "registrationnumber", "estimatedtime",
						"expiretime", "planneddeparturetime", "latitude",
						"longitude", "messageuuid", "messagetext",
						"messagetype", "messagepriority", "starttime",
						"baseversion", "vehiclelongitude", "vehiclelatitude",
						"vehiclelinename", "vehiclenextstopcode",
						"lowfloorvehicle" }));
		// The first unknown entry throws code 0. Entries after it are not checked, and an empty
		// list passes.
		for (String argument : query.getReturnList()) {
			if (!allowedArguments.contains(argument.toLowerCase(Locale.US))) {
				throw UraException.newQueryException("\"" + argument
						+ "\" is not a valid argument for parameter ReturnList"
						+ ".\nFull query was:\n" + query,
						0, query, "returnlist");
			}
		}
		return true;
	}

	private static boolean checkBearing(UraQuery query) {
		// The return value is ignored because failure shows up as an exception. The loop then caps
		// values at 359, e.g. 360 throws code 2.
		checkPositiveInteger(query.getBearing(), query, "bearing");
		for (Number number : query.getBearing()) {
			long posInt = number.longValue();
			if (posInt >= 360) {
				throw UraException.newQueryException("Parameter Bearing contains the value "
						+ posInt + " >= 360. Any Bearing must be [0..359]."
						+ "\nFull query was:\n" + query,
						2, query, "bearing");
			}
		}
		return true;
	}

	private static boolean checkDirectionId(UraQuery query) {
		// The comparison is exact, so " 1" or "01" is rejected with code 4.
		if (!query.getDirectionId().equals("1")
				&& !query.getDirectionId().equals("2")) {
			throw UraException.newQueryException("The query contains the invalid DirectionId "
					+ query.getDirectionId()
					+ ". The parameter DirectionId only allows for the values 1 and 2."
					+ "\n" + "Full query was:\n" + query,
					4, query, "directionid");
		}
		return true;
	}

	private static boolean checkMessagePriority(UraQuery query) {
		// After the non-negative check, values above 10 throw code 7, so the accepted range is 0
		// to 10, e.g. 11 fails.
		checkPositiveInteger(query.getMessagePriority(), query,
				"messagepriority");
		for (Number number : query.getMessagePriority()) {
			long posInt = number.longValue();
			if (posInt >= 11) {
				throw UraException.newQueryException(
						"Parameter MessagePriority contains the value "
								+ posInt + " >= 11. Any MessagePriority must "
								+ "be [0..10]." + "\nFull query was:\n"
								+ query, 7,
								query, "messagepriority");
			}
		}
		return true;
	}
}

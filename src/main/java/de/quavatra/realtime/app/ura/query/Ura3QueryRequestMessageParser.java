package de.quavatra.realtime.app.ura.query;

import de.quavatra.realtime.app.ura.util.UraQueryMessageUtils;

import java.io.UnsupportedEncodingException;

/**
 * Help class to create a request messages for a given {@link Ura3Query}.
 */
public class Ura3QueryRequestMessageParser
{

	/**
	 * Create a request message for the given {@link Ura3Query}.
	 * 
	 * @param query
	 *            The query for which a request message shall be created.
	 * @return The request message, or <code>null</code> if no message could be
	 *         created.
	 * @throws UnsupportedEncodingException
	 */
	public static String createRequestMessage(Ura3Query query)
			throws UnsupportedEncodingException
	{
		// Stays null when the query is none of the four handled types, so callers have to handle a
		// null message.
		String message = null;
		// Each branch casts to a concrete type. If one of these types ever extends another, the
		// subtype must be tested first or its message is built by the wrong method.
		if (query instanceof Ura3LocationSearchQuery)
		{
			message = createLocationRequestMessage((Ura3LocationSearchQuery) query);
		}
		else if (query instanceof Ura3JourneyQuery)
		{
			message = createJourneyRequestMessage((Ura3JourneyQuery) query);
		}
		else if (query instanceof Ura3JourneyUpdateQuery)
		{
			message = createJourneyUpdateRequestMessage((Ura3JourneyUpdateQuery) query);
		}
		else if (query instanceof Ura3JourneyAlternativeQuery)
		{
			message = createJourneyAlternativesRequestMessage((Ura3JourneyAlternativeQuery) query);
		}
		
		return message;
	}

	/**
	 * Creates the request message for a {@link Ura3JourneyAlternativeQuery}.
	 * 
	 * @see {@link #createRequestMessage(Ura3Query)}
	 */
	private static String createJourneyAlternativesRequestMessage(
			Ura3JourneyAlternativeQuery query) throws UnsupportedEncodingException
	{
		// Every parameter below is appended with a trailing "&". Before the final step the message
		// therefore ends in "&", or in the "?" of the endpoint if nothing was added.
		String message = "journeyAlternatives?";
		if (query.getUuid() != null)
		{
			// Replaces the initial string rather than appending to it. That is the same result
			// only because nothing has been added yet.
			message = "journeyAlternatives?" + "uuid=" + query.getUuid() + "&";
		}
		if (query.getCurrentGeoCoordinates() != null)
		{
			// Reads the first two array elements, so the array needs at least two entries. Unlike
			// the journey coordinates they are sent without brackets: elements 52.5 and 13.4 give
			// "currentGeoCoordinates=52.5,13.4&".
			message += "currentGeoCoordinates="
					+ query.getCurrentGeoCoordinates()[0] + ","
					+ query.getCurrentGeoCoordinates()[1] + "&";
		}
		if (query.getCurrentTripId() != null)
		{
			message += "currentTripId=" + query.getCurrentTripId() + "&";
		}
		if (query.getNextStopPointId() != null)
		{
			message += "nextStopPointId=" + query.getNextStopPointId() + "&";
		}
		// Zero or negative values count as unset and are left out.
		if (query.getMinTimeSavingInS() > 0)
		{
			message += "minTimeSavingInS=" + query.getMinTimeSavingInS() + "&";
		}
		if (query.getWarningTimeInS() > 0)
		{
			message += "warningTimeInS=" + query.getWarningTimeInS() + "&";
		}
		// Zero is sent here; only a negative value leaves the parameter out.
		if (query.getExtraTransferPenaltyInS() >= 0)
		{
			message += "extraTransferPenaltyInS="
					+ query.getExtraTransferPenaltyInS() + "&";
		}
		
		message += createJourneyParameters(query);
		message += createClientInfoRequestMessage(query);
		// With original settings the trailing "&" is kept so they join the last parameter. Without
		// them the last character is cut, and if nothing was added that character is the "?",
		// giving just "journeyAlternatives".
		if (query.getOriginalSettings() != null)
		{
			message += query.getOriginalSettings();
		}
		else
		{
			message = message.substring(0, message.length() - 1);
		}
		
		return message;
	}

	/**
	 * Creates the client information of the given {@link Ura3Query}.
	 * 
	 * @param query
	 *            The query for which this information shall be created.
	 * @return The client information.
	 */
	private static String createClientInfoRequestMessage(Ura3Query query)
	{
		// Returns either "" or pairs that each end in "&", so callers can concatenate the result
		// and still cut exactly one trailing character.
		String message = "";
		if (query.getClientId() != null)
		{
			message = "clientId=" + query.getClientId() + "&";
		}
		if (query.getClientLocation() != null)
		{
			message += "clientLocation=" + query.getClientLocation() + "&";
		}
		
		return message;
	}

	/**
	 * Creates the parameters for a {@link Ura3JourneyQuery} like departure
	 * time, barrierfree, etc.
	 * 
	 * @param settings
	 *            The {@link Ura3JourneyQuerySettings} for which the parameters
	 *            shall be created.
	 * @return The parameters.
	 * @throws UnsupportedEncodingException
	 */
	private static String createJourneyParameters(
			Ura3JourneyQuerySettings settings) throws UnsupportedEncodingException
	{
		String message = "";
		if (settings.getModalTypes() != null)
		{
			message = "modalTypes="
					+ UraQueryMessageUtils.messageListFromArray(settings
							.getModalTypes()) + "&";
		}
		// A value of 0 means no time was given; any other value, negative ones included, is sent.
		if (settings.getDepartureTime() != 0)
		{
			message += "departureTime=" + settings.getDepartureTime() + "&";
		}
		if (settings.getArrivalTime() != 0)
		{
			message += "arrivalTime=" + settings.getArrivalTime() + "&";
		}
		// Added only when true, so the value sent is always "true".
		if (settings.isBarrierFree())
		{
			message += "barrierfree=" + settings.isBarrierFree() + "&";
		}
		if (settings.getWalkingSpeed() != null)
		{
			message += "walkingSpeed=" + settings.getWalkingSpeed().toString()
					+ "&";
		}
		// Zero is sent as a limit; only negative values leave it out.
		if (settings.getMaxNumChanges() >= 0)
		{
			message += "maxNumChanges=" + settings.getMaxNumChanges() + "&";
		}
		if (settings.getMaxNumberOfResults() > 0)
		{
			message += "maxNumResults=" + settings.getMaxNumberOfResults() + "&";
		}
		
		return message;
	}

	/**
	 * Creates the request message for a {@link Ura3JourneyQuery}.
	 * 
	 * @see {@link #createRequestMessage(Ura3Query)}
	 */
	private static String createJourneyRequestMessage(Ura3JourneyQuery query)
			throws UnsupportedEncodingException
	{
		// Start and end fields are independent, so several start or end identifiers can appear
		// together in one message.
		String message = "journey?";
		if (query.getStartStopPointId() != null)
		{
			// Rewrites the whole string. This is the same as appending because only "journey?" is
			// present at this point.
			message = "journey?startStopPointId=" + query.getStartStopPointId()
					+ "&";
		}
		if (query.getStartStopId() != null)
		{
			message += "startStopId=" + query.getStartStopId() + "&";
		}
		if (query.getStartStopAreaId() != null)
		{
			message += "startStopAreaId=" + query.getStartStopAreaId() + "&";
		}
		if (query.getStartGeoCoordinates() != null)
		{
			// Sent in brackets as latitude then longitude, e.g.
			// "startGeoCoordinates=[52.5,13.4]&".
			message += "startGeoCoordinates="
					+ "["
					+ query.getStartGeoCoordinates().getLatitude()
					+ ","
					+ query.getStartGeoCoordinates().getLongitude()
					+ "]"
					+ "&";
		}
		
		if (query.getEndStopPointId() != null)
		{
			message += "endStopPointId=" + query.getEndStopPointId() + "&";
		}
		if (query.getEndStopId() != null)
		{
			message += "endStopId=" + query.getEndStopId() + "&";
		}
		if (query.getEndStopAreaId() != null)
		{
			message += "endStopAreaId=" + query.getEndStopAreaId() + "&";
		}
		if (query.getEndGeoCoordinates() != null)
		{
			message += "endGeoCoordinates="
					+ "["
					+ query.getEndGeoCoordinates().getLatitude()
					+ ","
					+ query.getEndGeoCoordinates().getLongitude()
					+ "]"
					+ "&";
		}
		
		message += createJourneyParameters(query);
		message += createClientInfoRequestMessage(query);
		
		// Removes the trailing "&". With no parameter at all it removes the "?" instead and yields
		// "journey".
		message = message.substring(0, message.length() - 1);
		
		return message;
	}

	/**
	 * Creates the request message for a {@link Ura3JourneyUpdateQuery}.
	 * 
	 * @see {@link #createRequestMessage(Ura3Query)}
	 */
	private static String createJourneyUpdateRequestMessage(
			Ura3JourneyUpdateQuery query)
	{
		// Journey updates carry only the uuid, the client info and the original settings, never
		// the journey parameters.
		String message;
		if (query.getUuid() != null)
		{
			message = "journeyUpdate?" + "uuid=" + query.getUuid() + "&";
		}
		else
		{
			message = "journeyUpdate?";
		}
		message += createClientInfoRequestMessage(query);
		// Same trailing-"&" rule as for journey alternatives.
		if (query.getOriginalSettings() != null)
		{
			message += query.getOriginalSettings();
		}
		else
		{
			message = message.substring(0, message.length() - 1);
		}

		return message;
	}

	/**
	 * Creates the request message for a {@link Ura3LocationSearchQuery}.
	 * 
	 * @see {@link #createRequestMessage(Ura3Query)}
	 */
	private static String createLocationRequestMessage(
			Ura3LocationSearchQuery query) throws UnsupportedEncodingException
	{
		// The search text parameter is always present, so the final cut always removes an "&" and
		// never the "?". Only the search text goes through encodeMessage; the other values are
		// appended in their plain string form.
		String message = "location?"
				+ Ura3LocationSearchQuery.SEARCH_STRING
				+ "="
				+ UraQueryMessageUtils.encodeMessage(query.getSearchText())
				+ "&";
		if (query.getMaxNumberOfResults() > 0)
		{
			message += Ura3LocationSearchQuery.MAX_RESULTS + "="
					+ query.getMaxNumberOfResults() + "&";
		}
		if (query.getSearchTypes() != null)
		{
			message += Ura3LocationSearchQuery.SEARCH_TYPES
					+ "="
					+ UraQueryMessageUtils.messageListFromArray(query
							.getSearchTypes()) + "&";
		}
		message += createClientInfoRequestMessage(query);
		
		message = message.substring(0, message.length() - 1);
		
		return message;
	}

}

package de.quavatra.realtime.app.model.journeysearch;

/**
 * How the last journey search ended.
 */
public enum JourneySearchErrorCode {
	NO_ERROR,
	NO_RESULTS,
	NO_EARLIER_RESULTS,
	NO_LATER_RESULTS,
	NO_SERVER,
	NO_INTERNET_CONNECTION,
	PARSING_RESPONSE_FAILED,
	UNKNOWN_EXCEPTION
}

package de.quavatra.realtime.app.model.journeysearch;

/**
 * Which journey search, if any, is running.
 */
public enum JourneySearchState {
	IDLE,
	NEW_SEARCH_IN_PROGRESS,
	EARLIER_SEARCH_IN_PROGRESS,
	LATER_SEARCH_IN_PROGRESS
}

package de.quavatra.realtime.app.model.journeysearch;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.JourneyComparator;

import java.util.Comparator;

/**
 * The orders in which journey search results can be shown. Journeys that tie on the criterion
 * are ordered by departure (or, when sorting by departure, by arrival).
 */
public enum JourneySearchSortingMode {
	DEPARTURE_TIME_ASCENDING(JourneyComparator.getComparator(JourneyComparator.DEPARTURE_SORT, JourneyComparator.ARRIVAL_SORT)),
	ARRIVAL_TIME_ASCENDING(JourneyComparator.getComparator(JourneyComparator.ARRIVAL_SORT, JourneyComparator.DEPARTURE_SORT)),
	NUMBER_OF_CHANGES_ASCENDING(JourneyComparator.getComparator(JourneyComparator.CHANGES_SORT, JourneyComparator.DEPARTURE_SORT)),
	DURATION_ASCENDING(JourneyComparator.getComparator(JourneyComparator.DURATION_SORT, JourneyComparator.DEPARTURE_SORT));

	public final Comparator<JourneyWrapper> comparator;

	JourneySearchSortingMode(Comparator<JourneyWrapper> comparator) {
		this.comparator = comparator;
	}
}

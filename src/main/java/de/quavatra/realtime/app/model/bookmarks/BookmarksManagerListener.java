package de.quavatra.realtime.app.model.bookmarks;

import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;

import java.util.List;

/**
 * Receives the changes of the bookmarks kept by the {@link BookmarksManager}. The index is the
 * position of the element in the manager's list.
 */
public interface BookmarksManagerListener {

	void onStopPointAdded(int index, UraStopInformationResponse uraStopInformationResponse);

	void onStopPointRemoved(int index, UraStopInformationResponse uraStopInformationResponse);

	void onJourneyAdded(int index, JourneyBookmark journey);

	void onJourneyRemoved(int index, JourneyBookmark journey);

	void onJourneyTimeDataModified(int index, JourneyBookmark journey);

	/**
	 * A new journey overlaps in time with journeys already bookmarked.
	 */
	void onJourneyOverlaps(JourneyBookmark newJourney, List<JourneyBookmark> oldJourneys);

	void onJourneySearchPresetAdded(int listIndex, JourneySearchPreset preset);

	void onJourneySearchPresetRemoved(int listIndex, JourneySearchPreset preset);
}

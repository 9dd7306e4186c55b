/*
 * Implements BookmarksManagerListener with a body for every callback that does nothing beyond a
 * verbose log line naming the event, so a subclass can override only the events it cares about. No
 * state is kept, and the arguments are never read, so callbacks may arrive in any order.
 */
package de.quavatra.realtime.app.model.bookmarks;

import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.Log;

import java.util.List;

public class BookmarksManagerListenerAdapter implements BookmarksManagerListener {

	private static final String TAG = BookmarksManagerListenerAdapter.class.getName();

	@Override
	public void onStopPointAdded(int index, UraStopInformationResponse uraStopInformationResponse) {
		// The Log.V check skips the call entirely when that flag is false, so these callbacks then
		// do no work at all.
		if (Log.V)
			Log.v(TAG, "onStopPointAdded()");

	}

	@Override
	public void onStopPointRemoved(int index, UraStopInformationResponse uraStopInformationResponse) {
		if (Log.V)
			Log.v(TAG, "onStopPointRemoved()");

	}

	@Override
	public void onJourneyAdded(int index, JourneyBookmark journey) {
		if (Log.V)
			Log.v(TAG, "onJourneyAdded()");
	}

	@Override
	public void onJourneyRemoved(int index, JourneyBookmark journey) {
		if (Log.V)
			Log.v(TAG, "onJourneyRemoved()");
	}

	@Override
	public void onJourneyTimeDataModified(int index, JourneyBookmark journey) {
		if (Log.V)
			Log.v(TAG, "onJourneyTimeDataModified()");
	}

	/**
	 * Neither the new journey nor the list of old journeys is read or changed here.
	 */
	@Override
	public void onJourneyOverlaps(JourneyBookmark newJourney, List<JourneyBookmark> oldJourneys) {
		if (Log.V)
			Log.v(TAG, "onJourneyOverlaps()");
	}

	@Override
	public void onJourneySearchPresetAdded(int listIndex, JourneySearchPreset preset) {
		if (Log.V)
			Log.v(TAG, "onJourneySearchPresetAdded()");
	}

	@Override
	public void onJourneySearchPresetRemoved(int listIndex, JourneySearchPreset preset) {
		if (Log.V)
			Log.v(TAG, "onJourneySearchPresetRemoved()");
	}

}

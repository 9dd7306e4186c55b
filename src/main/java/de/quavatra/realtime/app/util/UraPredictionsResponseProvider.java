package de.quavatra.realtime.app.util;

import android.content.Context;
import android.os.Handler;

import de.quavatra.realtime.app.model.Predicate;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Central class for obtaining predictions from the URA server, where you can specify filters for the predictions and listen
 * to various events.
 * 
 */
public class UraPredictionsResponseProvider implements UraAppClientListener {
	/** Log tag. */
	private static final String TAG = UraPredictionsResponseProvider.class.getSimpleName();

	private UraAppClient uraClient = null;
	private final List<UraPredictionResponse> unfilteredPredictions = new ArrayList<UraPredictionResponse>();
	private List<UraPredictionResponse> filteredPredictions = new ArrayList<UraPredictionResponse>();
	private Handler removeObsoleteHandler = null;
	public static final Predicate<UraPredictionResponse> TRIVIAL_POSITIVE_FILTER = new TautologyPredicate();
	@SuppressWarnings("unchecked")
	private Predicate<UraPredictionResponse> filterPredicate = (Predicate<UraPredictionResponse>) TRIVIAL_POSITIVE_FILTER;
	private Context context = null;
	private boolean receivedPredictionsFromServer = false;
	private UraPredictionsResponseProviderListener listener = null;
	private final List<UraPredictionResponse> nearMePredictionsStack = new ArrayList<UraPredictionResponse>();
	private List<UraPredictionResponse> nearMePredictions = new ArrayList<UraPredictionResponse>();

	public boolean hasMultipleSections = false;

	/**
	 * Inserts or replaces a prediction and reports its position in filteredPredictions to the
	 * listener. The listener must be set before any response arrives, because it is used here
	 * without a null check.
	 */
	private void addPrediction(final UraPredictionResponse response) {
		if (Log.V) {
			Log.v(TAG, "addPrediction()");
		}

		// do not add if is obsolete
		if (isObsolete(response)) {
			return;
		}

		// search if we already have this prediction
		UraPredictionResponse currentPrediction = null;
		int currentPredictionIndex = -1;
		for (int i = 0; i < unfilteredPredictions.size(); i++) {
			// The listener decides which stored prediction the new one replaces. The first match
			// wins, so at most one entry is replaced per call.
			if (listener.overridePrediction(unfilteredPredictions.get(i), response)) {
				currentPrediction = unfilteredPredictions.get(i);
				currentPredictionIndex = i;
				break;
			}
		}

		// if it exists, replace the current prediction
		if (currentPrediction != null) {
			unfilteredPredictions.set(currentPredictionIndex, response);
		}
		// otherwise, just add it
		else {
			unfilteredPredictions.add(response);
		}

		// Re-sorted after every change so the unfiltered list always follows the listener's
		// comparator.
		Collections.sort(unfilteredPredictions, listener.willSortPredictions());

		if (filterPredicate.apply(response)) {
			int index = -1;
			boolean isNewPrediction = false;

			// if there's already a prediction
			if ((index = filteredPredictions.indexOf(currentPrediction)) != -1) {
				// Replace the current prediction by the new one
				filteredPredictions.set(index, response);
			} else {
				filteredPredictions.add(response);
				isNewPrediction = true;
			}
			index = filteredPredictions.indexOf(response);

			// Position where the prediction is located before sorting
			int positionBeforeSorting = filteredPredictions.indexOf(response);
			// The position was recorded before this sort so a reorder can be reported as a move.
			// For example, an item replaced at index 2 that sorts to 0 gives movePrediction(2, 0).
			Collections.sort(filteredPredictions, listener.willSortPredictions());

			// If it's a new prediction, add it
			if (isNewPrediction) {
				index = filteredPredictions.indexOf(response);
				listener.addPrediction(index);
				// In multiple-section mode, each insertion can push the list one over the limit,
				// so one trim per insertion is enough.
				removeExtraPrediction();
			} else {
				// Update the position of the prediction
				index = filteredPredictions.indexOf(response);

				if (positionBeforeSorting == index) {
					// Just update the prediction
					listener.onUpdateItemWithDepartureTime(index);
				} else {
					listener.movePrediction(positionBeforeSorting, index);
				}
			}
		}
	}

	/**
	 * This method will only be used on NearMe section. If there are more items than configuration allows then remove one (the last) and
	 * add to the stack.
	 */
	private void removeExtraPrediction() {
		final Configuration configuration = Configuration.getConfiguration();
		final int numberOfItems = configuration.getNearMe().getDefaultNumberOfDepartures();
		// Trims at most one item per call, always the tail after sorting.
		if (hasMultipleSections && filteredPredictions.size() > numberOfItems) {
			UraPredictionResponse response = filteredPredictions.get(filteredPredictions.size() - 1);
			filteredPredictions.remove(response);
			// After the removal, the list size equals the index the tail had.
			listener.removePrediction(filteredPredictions.size());
			if (!nearMePredictions.contains(response)) {
				// Pushed to the front so addNextPrediction returns it first.
				nearMePredictions.add(0, response);
			}
		}
	}

	private final Runnable removeObsoleteRunnable = new Runnable() {
		public void run() {
			removeObsoletePredictions();

			// Reschedules itself every second until stopRemovingObsoletePredictions removes the
			// callback.
			removeObsoleteHandler.postDelayed(removeObsoleteRunnable, 1000L);
		}
	};

	public void startRemovingObsoletePredictions() {
		// Cancels any earlier schedule so only one runnable is pending.
		stopRemovingObsoletePredictions();

		// Handler() binds to the calling thread's Looper, so this must be called on a thread that
		// has one.
		removeObsoleteHandler = new Handler();
		removeObsoleteHandler.postDelayed(removeObsoleteRunnable, 1000L);
	}

	public void stopRemovingObsoletePredictions() {
		if (removeObsoleteHandler != null) {
			removeObsoleteHandler.removeCallbacks(removeObsoleteRunnable);
			removeObsoleteHandler = null;
		}
	}

	/**
	 * Removes predictions whose ETA or expire time has already passed, i.e. we think they have already left.
	 */
	public void removeObsoletePredictions() {
		// First check unfiltered predictions
		ArrayList<Integer> obsoleteIndexes = new ArrayList<Integer>(unfilteredPredictions.size());
		for (int i = 0; i < unfilteredPredictions.size(); i++) {
			if (isObsolete(unfilteredPredictions.get(i))) {
				obsoleteIndexes.add(i);
			}
		}
		// Removes from the back so the remaining indexes stay valid. With obsolete items at 1 and
		// 3, index 3 goes first and 1 still points at the same item.
		for (int i = obsoleteIndexes.size() - 1; i >= 0; i--) {
			unfilteredPredictions.remove(obsoleteIndexes.get(i).intValue());
		}

		// Now check filtered predictions
		obsoleteIndexes = new ArrayList<Integer>(filteredPredictions.size());
		for (int i = 0; i < filteredPredictions.size(); i++) {
			if (isObsolete(filteredPredictions.get(i))) {
				obsoleteIndexes.add(i);
			}
		}
		for (int i = obsoleteIndexes.size() - 1; i >= 0; i--) {
			filteredPredictions.remove(obsoleteIndexes.get(i).intValue());
			// The listener receives indexes in descending order, each valid at the moment it is
			// reported.
			listener.removePrediction(obsoleteIndexes.get(i));
		}
	}

	private boolean isObsolete(final UraPredictionResponse response) {
		final long currentTime = System.currentTimeMillis();
		// Strictly earlier than now. A time equal to now still counts as current.
		final boolean laterThanEstimatedArrivalTime = (response.getEstimatedTime() < currentTime);
		final boolean laterThanEstimatedExpireTime = (response.getExpireTime() < currentTime);

		if (laterThanEstimatedArrivalTime || laterThanEstimatedExpireTime) {
			return true;
		}

		return false;
	}

	/**
	 * Sets a predicate to filter the predictions received from the server.
	 * 
	 * @param predicate
	 *            the predicate to use, or {@link #TRIVIAL_POSITIVE_FILTER} to disable filtering.
	 */
	public void setFilter(final Predicate<UraPredictionResponse> predicate) {
		if (Log.D) {
			Log.d(TAG, "setFilter()");
		}

		this.filterPredicate = predicate;
		filterResults();
	}

	/**
	 * Filters out all the predictions using <code>filterPredicate</code>.
	 */
	private void filterResults() {
		// Builds a new list rather than emitting per-item events, so the listener refreshes
		// everything through onUpdateData.
		this.filteredPredictions = new ArrayList<UraPredictionResponse>();
		if (unfilteredPredictions != null) {
			for (final UraPredictionResponse response : unfilteredPredictions) {
				if (filterPredicate.apply(response)) {
					this.filteredPredictions.add(response);
				}
			}
			listener.onUpdateData();
		}
	}

	/**
	 * Predicate that accepts every prediction.
	 */
	static class TautologyPredicate implements Predicate<UraPredictionResponse> {
		private TautologyPredicate() {
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @return <code>true</code>.
		 */
		public boolean apply(final UraPredictionResponse response) {
			return true;
		}
	}

	/**
	 * Receive predictions from the URA server.
	 */
	public void startServerUpdates() {
		if (uraClient == null) {
			uraClient = new UraAppClient(context);
			uraClient.setListener(this);
		}

		uraClient.setQuery(listener.willPerformQuery(), new UraAppClient.OnQueryListener() {
			@Override
			public void onReadyToStartQuery() {
				uraClient.startSubscribingToQuery();
			}
		});
	}

	/**
	 * Stop receiving predictions from the URA server.
	 */
	public void stopServerUpdates() {
		if (uraClient != null) {
			uraClient.stopQuery();
		}
	}

	@Override
	public void onReceiveUraResponse(UraResponse response) {
		// 1 is the prediction response type
		if (response.getResponseType() == UraResponse.PREDICTION_RESPONSE) {
			if (!receivedPredictionsFromServer) {
				receivedPredictionsFromServer = true;
			}

			// With multiple sections, fresh predictions are held in the stack until the query
			// finishes. Obsolete ones go straight to addPrediction, which drops them. Ones already
			// stacked also go straight to addPrediction, as updates.
			if (!hasMultipleSections || isObsolete((UraPredictionResponse) response) || nearMePredictionsStack.contains(response)) {
				addPrediction((UraPredictionResponse) response);
			}else {
				nearMePredictionsStack.add((UraPredictionResponse) response);
			}

		}
	}

	@Override
	public void onReceiveEmptyUraResponse() {
		listener.onReceiveEmptyPredictionList();
	}

	@Override
	public void onFinishProcessingUraQuery() {
		if (hasMultipleSections) {
			// Sorts the batch, shows the first numberOfItems and keeps the rest in
			// nearMePredictions for addNextPrediction.
			Collections.sort(nearMePredictionsStack, listener.willSortPredictions());
			nearMePredictions = new ArrayList<UraPredictionResponse>(nearMePredictionsStack);
			final Configuration configuration = Configuration.getConfiguration();
			final int numberOfItems = configuration.getNearMe().getDefaultNumberOfDepartures();
			// Computed before the additions below. For example, with limit 5 and 7 filtered items,
			// 2 trims follow. If there are no more items than the limit, the trim loop does not
			// run.
			int iterations = filteredPredictions.size() - numberOfItems;

			for (int i = 0; i < numberOfItems; i++) {
				if (nearMePredictionsStack.size() > i) {
					nearMePredictions.remove(nearMePredictionsStack.get(i));
					addPrediction(nearMePredictionsStack.get(i));
				}
			}

			for (int i = 0; i < iterations; i++) {
				removeExtraPrediction();
			}
		}
		// Cleared after every query so the next batch starts empty.
		nearMePredictionsStack.clear();

		listener.onFinishProcessingUraQuery();
		// Checks the unfiltered list, so a filter that hides everything does not report an empty
		// result.
		if (unfilteredPredictions.size() == 0) {
			listener.onReceiveEmptyPredictionList();
		}
	}

	public void addNextPrediction() {
		if (nearMePredictions.size() > 0) {
			addPrediction(nearMePredictions.get(0));
			nearMePredictions.remove(0);
		}
	}

	@Override
	public void onFailWithoutUraServer() {
		listener.onFailWithoutUraServer();
	}

	@Override
	public void onFailWithoutInternetConnection() {
		listener.onFailWithoutInternetConnection();
	}

	@Override
	public void onFailGettingResponse() {
		listener.onFailGettingResponse();
	}

	@Override
	public void onFailWithUnknownException(Exception e) {
		listener.onFailWithUnknownException(e);
	}

	public UraPredictionsResponseProviderListener getListener() {
		return listener;
	}

	public void setListener(UraPredictionsResponseProviderListener listener) {
		this.listener = listener;
	}

	public UraPredictionsResponseProvider(Context context) {
		if (Log.D) {
			Log.d(TAG, "new UraPredictionsResponseProvider");
		}
		this.context = context;
	}

	/**
	 * @return the list with predictions received from the URA server, unfiltered. Please be careful of passing this list
	 *         to other thread rather than the one that called this method, because that can result in race conditions.<br/>
	 *         The list is not a <code>List&lt;UraResponse&gt;</code> because is conceptually useless any other type of response rather
	 *         than predictions.
	 */
	public List<UraPredictionResponse> getUnfilteredPredictions() {
		// Returns the live internal list, not a copy.
		return unfilteredPredictions;
	}

	/**
	 * @return an unmodifiable list with predictions received from the URA server, filtered. Please be careful of passing this list to
	 *         other thread rather than the one that called this method, because that can result in race conditions.<br/>
	 *         The list is not a <code>List&lt;UraResponse&gt;</code> because is conceptually useless any other type of response rather
	 *         than predictions.
	 */
	public List<UraPredictionResponse> getFilteredPredictions() {
		List<UraPredictionResponse> predictions = new ArrayList<UraPredictionResponse>();
		for (UraPredictionResponse prediction : filteredPredictions) {
			// Each element is rebuilt through the copy constructor. Together with the unmodifiable
			// wrapper, the caller cannot change the internal list.
			predictions.add(new UraPredictionResponse(prediction));
		}
		return Collections.unmodifiableList(predictions);
	}
	
	public String getLastRequestResponseInformation() {
		return uraClient.getLastRequestResponseInformation();
	}
}

package de.quavatra.realtime.app.util;

import android.content.Context;
import android.os.Handler;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Central class for obtaining predictions from the URA server, for Trip View purposes.
 * 
 */
public class UraTripPredictionsProvider implements UraAppClientListener {
	/** Log tag. */
	private static final String TAG = UraTripPredictionsProvider.class.getSimpleName();
	/** Half a minute, in milliseconds */
	private static final int HALF_A_MINUTE_IN_MS = 30 * 1000;
	private Handler removeObsoleteHandler = null;
	boolean receivedPredictionsFromServer = false;
	private UraAppClient uraClient = null;
	/**
	 * Maps trip id to that trip's predictions, sorted by willSortTripPredictions.
	 * tripsFirstPrediction holds the head of each trip, ordered by willSortTrips.
	 */
	private final HashMap<String, ArrayList<UraPredictionResponse>> trips = new HashMap<String, ArrayList<UraPredictionResponse>>();
	private final List<UraPredictionResponse> tripsFirstPrediction = new ArrayList<UraPredictionResponse>();
	private UraTripPredictionsProviderListener listener = null;
	private Context context = null;

	private int tripIndexForTripId(String tripId) {
		for (int i = 0; i < tripsFirstPrediction.size(); i++) {
			if (tripsFirstPrediction.get(i).getTripId().equals(tripId)) {
				return i;
			}
		}
		// MAX_VALUE is the sentinel for an unknown trip id.
		return Integer.MAX_VALUE;
	}

	/**
	 * Reschedules itself every second while obsolete removal is running. addPrediction also posts it.
	 */
	private final Runnable removeObsoletePredictionsRunnable = new Runnable() {
		@Override
		public void run() {
			removeObsoletePredictions();
			if (removeObsoleteHandler != null) {
				removeObsoleteHandler.removeCallbacks(this);
				removeObsoleteHandler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Removes predictions whose ETA or expire time has already passed, i.e. we think they have already left.
	 */
	private void removeObsoletePredictions() {
		List<UraPredictionResponse> toRemove = new ArrayList<UraPredictionResponse>();
		ArrayList<Integer> depsToBeRemoved = new ArrayList<Integer>();
		ArrayList<Integer> depsToModify = new ArrayList<Integer>();
		ArrayList<String> depsToModifyTripIds = new ArrayList<String>();
		ArrayList<String> depsToRemoveTripIds = new ArrayList<String>();
		for (int i = 0; i < tripsFirstPrediction.size(); i++) {
			final UraPredictionResponse response = tripsFirstPrediction.get(i);
			final ArrayList<UraPredictionResponse> currentTrip = trips.get(response.getTripId());

			// Allows a 30 s grace period. A prediction with estimated time t is removed on passes
			// from t + 30000 ms onward. isObsolete has no such grace.
			if (response.getExpireTime() + HALF_A_MINUTE_IN_MS <= System.currentTimeMillis() || 
					response.getEstimatedTime() + HALF_A_MINUTE_IN_MS <= System.currentTimeMillis()) {
				// Only the head of each trip is checked per pass.
				currentTrip.remove(response);
				if (currentTrip.size() == 0) {
					toRemove.add(response);
					depsToBeRemoved.add(i);
					depsToRemoveTripIds.add(response.getTripId());
				} else {
					// There are still departures left. Get to replace
					depsToModify.add(i);
					depsToModifyTripIds.add(response.getTripId());
				}
			}
		}
		for (int i = 0; i < depsToModify.size(); i++) {
			int currentTripIndex = depsToModify.get(i);
			// The new head takes the old slot. Whole trips are removed only after this loop, so
			// the collected indexes are still valid.
			tripsFirstPrediction.remove(currentTripIndex);
			ArrayList<UraPredictionResponse> modifiedArrayList = trips.get(depsToModifyTripIds.get(i));
			tripsFirstPrediction.add(currentTripIndex, modifiedArrayList.get(0));
			listener.onUpdateTrip(tripsFirstPrediction.get(currentTripIndex), currentTripIndex);
		}
		// Removed by object after the replacements so the indexes above are not shifted.
		tripsFirstPrediction.removeAll(toRemove);
		for (String tripId : depsToRemoveTripIds) {
			trips.remove(tripId);
		}
		// Indexes are ascending and refer to positions before the removal.
		listener.onRemoveTrips(depsToBeRemoved);
		listener.onUpdateData();
	}

	/**
	 * Within a trip, the stop id identifies a prediction. A response for the same stop replaces
	 * the earlier one.
	 */
	private void addPrediction(final UraPredictionResponse response) {
		boolean obsolete = isObsolete(response);
		boolean violation;
		String tripId = response.getTripId();
		ArrayList<UraPredictionResponse> currentTrip;
		if (trips.get(tripId) != null) {
			// Update the values in the specified trip.
			currentTrip = trips.get(tripId);
			int currentTripIndex = tripIndexForTripId(tripId);

			// Precondition: the trip must already be indexed in tripsFirstPrediction.
			violation = currentTrip == null || currentTripIndex == Integer.MAX_VALUE;
			if (violation) {
				if (Log.E) {
					Log.e(TAG, "Precondition failed - There was no existing trip with the given id. currentTrip="
							+ currentTrip.toString() + ", currentTripIndex=" + currentTripIndex);
				}
			}

			// Does the response correspond to a pre-existing prediction in the same trip?
			int predictionIndex = -1;
			for (int i = 0; i < currentTrip.size(); i++) {
				if (currentTrip.get(i).getStopId().equals(response.getStopId())) {
					predictionIndex = i;
					break;
				}
			}

			if (predictionIndex != -1) {
				// The new prediction will replace the old one corresponding to the same stop.
				currentTrip.remove(predictionIndex);
			}

			// Obsolete responses are dropped only while periodic removal is running. The earlier
			// prediction for the same stop has already been removed at this point.
			if (removeObsoleteHandler != null && obsolete) {
				// Obsolete predictions are not added while obsolete removal is running.
			} else {
				currentTrip.add(response);
				Collections.sort(currentTrip, listener.willSortTripPredictions());
				// The trip's slot changes only when the trip's head changes.
				// tripsFirstPrediction is not re-sorted here.
				if (currentTrip.indexOf(response) == 0 || predictionIndex == 0) {
					tripsFirstPrediction.remove(currentTripIndex);
					tripsFirstPrediction.add(currentTripIndex, currentTrip.get(0));
					listener.onUpdateTrip(currentTrip.get(0), currentTripIndex);
				}
			}
		} else {
			// Create the key (if we haven't received any data of that trip yet).
			currentTrip = new ArrayList<UraPredictionResponse>();
			// Add the first item in the trip.
			currentTrip.add(response);
			trips.put(response.getTripId(), currentTrip);
			tripsFirstPrediction.add(response);
			// The index reported to the listener is taken after sorting.
			Collections.sort(tripsFirstPrediction, listener.willSortTrips());
			listener.onAddTrip(response, tripsFirstPrediction.indexOf(response));
		}
		listener.onUpdateData();
		if (removeObsoleteHandler != null) {
			// Every added prediction posts another removal pass 1 s later, so several passes may
			// be pending.
			removeObsoleteHandler.postDelayed(removeObsoletePredictionsRunnable, 1000L);
		}
	}

	private boolean isObsolete(final UraPredictionResponse response) {
		final long currentTime = System.currentTimeMillis();
		final boolean laterThanEstimatedArrivalTime = (response.getEstimatedTime() < currentTime);
		final boolean laterThanEstimatedExpireTime = (response.getExpireTime() < currentTime);

		if (laterThanEstimatedArrivalTime || laterThanEstimatedExpireTime) {
			return true;
		}

		return false;
	}

	public void startRemovingObsoletePredictions() {
		stopRemovingObsoletePredictions();

		removeObsoleteHandler = new Handler();
		removeObsoleteHandler.postDelayed(removeObsoletePredictionsRunnable, 1000L);
	}

	public void stopRemovingObsoletePredictions() {
		if (removeObsoleteHandler != null) {
			removeObsoleteHandler.removeCallbacks(removeObsoletePredictionsRunnable);
			removeObsoleteHandler = null;
		}
	}

	/**
	 * Receive predictions from the URA server.
	 */
	public void startServerUpdates() {
		// Reset on every start, so the flag only reflects the current subscription.
		receivedPredictionsFromServer = false;
		if (uraClient == null) {
			uraClient = new UraAppClient(context);
			uraClient.setListener(this);
		}

		UraQuery query = listener.willPerformQuery();
		uraClient.setQuery(query, new UraAppClient.OnQueryListener() {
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
		// Requires startServerUpdates to have run first, because uraClient is created there.
		uraClient.stopQuery();
	}

	@Override
	public void onReceiveUraResponse(UraResponse response) {
		// 1 is the prediction response type
		if (response.getResponseType() == UraResponse.PREDICTION_RESPONSE) {
			receivedPredictionsFromServer = true;
			addPrediction((UraPredictionResponse) response);
		}
	}

	@Override
	public void onReceiveEmptyUraResponse() {
		listener.onReceiveEmptyTripList();
	}

	@Override
	public void onFinishProcessingUraQuery() {
		listener.onFinishProcessingUraQuery();
		if (tripsFirstPrediction.size() == 0) {
			listener.onReceiveEmptyTripList();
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

	public UraTripPredictionsProviderListener getListener() {
		return listener;
	}

	public void setListener(UraTripPredictionsProviderListener listener) {
		this.listener = listener;
	}

	public UraTripPredictionsProvider(Context context) {
		this.context = context;
	}

	/**
	 * @return the list with the first prediction of each trip received from the URA server. Please be careful of passing this list
	 *         to other thread rather than the one that called this method, because that can result in race conditions.<br/>
	 *         The list is not a <code>List&lt;UraResponse&gt;</code> because is conceptually useless any other type of response rather
	 *         than predictions.
	 */
	public List<UraPredictionResponse> getTripsFirstPrediction() {
		// Returns the live internal list, not a copy.
		return tripsFirstPrediction;
	}
	
	/**
	 * Only use for debug purposes.
	 * @return information about the last request and response
	 */
	public String getLastRequestResponseInformation() {
		return uraClient.getLastRequestResponseInformation();
	}
}

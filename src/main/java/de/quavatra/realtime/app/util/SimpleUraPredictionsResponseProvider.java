/*
 * Gathers prediction responses from a lazily created UraAppClient and keeps, for each vehicle id,
 * the earliest prediction that is still in the future. Responses go into private staging fields
 * while a query runs. When the client reports that the query has finished, the staging data is
 * copied into the public fields, the listener is notified and the staging fields are cleared. The
 * listener must be set before startServerUpdates, because it supplies the query and receives every
 * failure callback.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Small ura integration utility.
 *
 * This assumes that only one response for each vehicle is interesting and keeps
 * a simple hash map holding the earliest upcoming prediction of each vehicle.
 */
public class SimpleUraPredictionsResponseProvider {

	private static final String TAG = SimpleUraPredictionsResponseProvider.class.getSimpleName();

	private UraAppClient uraClient;
	private final Context context;
	private UraPredictionsResponseProviderListener listener;

	/**
	 * Vehicle ids that are currently loaded - may be empty.
	 */
	public List<String> vehicleIds;
	/**
	 * Staging list that holds vehicle ids in the order they were first seen during the current
	 * query.
	 */
	private final List<String> newVehicleIds;

	/*
	 * HashMap mapping vehicle ids to prediction responses
	 */
	public HashMap<String, UraPredictionResponse> vehicleIdToPredictionMapping;
	private final HashMap<String, UraPredictionResponse> newVehicleIdToPredictionMapping;

	public SimpleUraPredictionsResponseProvider(Context context) {
		if (Log.D) {
			Log.d(TAG, "new UraPredictionsResponseProvider");
		}

		this.vehicleIds = new ArrayList<String>();
		this.newVehicleIds = new ArrayList<String>();

		this.vehicleIdToPredictionMapping = new HashMap<String, UraPredictionResponse>();
		this.newVehicleIdToPredictionMapping = new HashMap<String, UraPredictionResponse>();

		uraClient = null;
		this.context = context;
	}

	/**
	 * Predictions for the same vehicle compete within one query. For example, if one arrives at
	 * now+5 min and another at now+2 min, the second replaces the first, and a later now+7 min
	 * prediction is ignored.
	 */
	private void addPrediction(final UraPredictionResponse response) {

		final long estimatedTime = response.getEstimatedTime();
		final long now = System.currentTimeMillis();

		// Drops predictions whose estimate is not after now, predictions with a null vehicle id
		// and predictions whose id is the literal text "null".
		if (estimatedTime > now && response.getVehicleId() != null && !response.getVehicleId().equals("null")) {
			/*
			 * If this response hasn't been stored yet, store it.
			 * If it is earlier than the stored one, store the new one.
			 */
			if (!newVehicleIds.contains(response.getVehicleId())) {
				newVehicleIds.add(response.getVehicleId());
				newVehicleIdToPredictionMapping.put(response.getVehicleId(), response);
			} else if (estimatedTime < newVehicleIdToPredictionMapping.get(response.getVehicleId()).getEstimatedTime()) {
				newVehicleIdToPredictionMapping.put(response.getVehicleId(), response);
			}
		}
	}

	private final UraAppClientListener uraListener = new UraAppClientListener() {

		@Override
		public void onReceiveUraResponse(UraResponse response) {
			// response type 1 is a prediction
			if (response.getResponseType() == UraResponse.PREDICTION_RESPONSE) {
				addPrediction((UraPredictionResponse)response);
			}
		}

		@Override
		public void onReceiveEmptyUraResponse() {
		}

		@Override
		public void onFinishProcessingUraQuery() {

			if (Log.D) {
				Log.d(TAG, "onFinishProcessingUraQuery()");
			}

			// publish the predictions collected for this query
			vehicleIds = new ArrayList<String>(newVehicleIds);
			// Fresh copies are published so that clearing the staging collections below does not
			// empty them. Anyone holding the previous references keeps the older snapshot.
			vehicleIdToPredictionMapping = new HashMap<String, UraPredictionResponse>(newVehicleIdToPredictionMapping);

			if (listener != null) {
				// Runs while the staging data is still filled, so the listener reads the newly
				// published fields.
				listener.onUpdateData();
			}

			newVehicleIds.clear();
			newVehicleIdToPredictionMapping.clear();
		}

		@Override
		public void onFailWithoutUraServer() {
			// The listener is dereferenced without a null check here and in the other failure
			// callbacks.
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
	};

	public void startServerUpdates(final String uraStationId) {
		if (Log.V) {
			Log.v(TAG, "startServerUpdates()");
		}

		// The client is built once and reused on later calls, keeping the same callback listener.
		if (uraClient == null) {
			uraClient = new UraAppClient(context);
			uraClient.setListener(uraListener);
		}

		uraClient.setQuery(listener.willPerformQuery(), new UraAppClient.OnQueryListener() {
				@Override
				public void onReadyToStartQuery() {
					// Subscription begins only after the client signals that the query is ready.
					uraClient.startSubscribingToQuery();
				}
			}
		);
	}

	public void stopServerUpdates() {
		// Needs an earlier startServerUpdates call, since uraClient stays null until then. Only
		// the published data is cleared.
		uraClient.stopQuery();
		vehicleIdToPredictionMapping.clear();
		vehicleIds.clear();
	}

	public UraPredictionsResponseProviderListener getListener() {
		return listener;
	}

	public void setListener(UraPredictionsResponseProviderListener listener) {
		this.listener = listener;
	}
}

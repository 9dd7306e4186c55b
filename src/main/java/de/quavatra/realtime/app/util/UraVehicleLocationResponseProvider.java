/*
 * Tracks the live positions and messages of the vehicles serving one stop, in two stages. A
 * SimpleUraPredictionsResponseProvider runs the stop query built in willPerformQuery and reports
 * back through onUpdateData. Each report copies that provider's vehicle-to-prediction map and
 * rebuilds a second query for just those vehicle ids. Responses to the second query collect in the
 * buffers and are copied into the public lists when a round finishes, after which the listener is
 * told to refresh. startServerUpdates must run before the first onUpdateData, because it creates
 * the client that refreshVehicleQuery uses.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.ura.response.UraVehicleLocationResponse;
import de.quavatra.realtime.app.ura.response.UraVehicleMessageResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class UraVehicleLocationResponseProvider implements UraPredictionsResponseProviderListener {
    private static final String TAG =
            UraVehicleLocationResponseProvider.class.getSimpleName();

    /**
     * Locations from the last finished round; replaced by a fresh copy at the end of each round
     * and cleared by stopServerUpdates.
     */
    public List<UraVehicleLocationResponse> predictions =
            new ArrayList<UraVehicleLocationResponse>();

    /**
     * Buffer filled while a round is in progress; emptied right after its contents are copied into
     * predictions.
     */
    private final List<UraVehicleLocationResponse> newPredictions =
            new ArrayList<UraVehicleLocationResponse>();

    public List<UraVehicleMessageResponse> msgPredictions = new ArrayList<>();

    private List<UraVehicleMessageResponse> newMsgPredictions = new ArrayList<>();

    private String stopId;

    private final Context context;

    private final SimpleUraPredictionsResponseProvider predictionsProvider;

    /**
     * Copy of the stop provider's map from vehicle id to that vehicle's prediction at this stop;
     * isObsolete reads it to keep only vehicles on the predicted trip.
     */
    public HashMap<String, UraPredictionResponse>
            vehicleIdToPredictionMapping = new HashMap<>();

    /* Whether the subscription has already been started (to avoid calling startSubscribingToQuery
    * twice). */
    private boolean isStarted = false;

    /**
     * Receives the vehicle query's responses: results are buffered one by one and published
     * together when processing finishes, while each failure is passed straight on to the listener.
     */
    private final UraAppClientListener uraListener = new UraAppClientListener() {
        @Override
        public void onReceiveUraResponse(UraResponse uraResponse) {

            // 9: vehicle location, 8: vehicle message
            if(uraResponse.getResponseType() == UraResponse.URA_VEHICLE_LOCATION_RESPONSE) {
                addPrediction((UraVehicleLocationResponse)uraResponse);
            } else if(uraResponse.getResponseType() == UraResponse.URA_VEHICLE_MESSAGE_RESPONSE) {
                UraVehicleMessageResponse vehicleMessage =
                        (UraVehicleMessageResponse) uraResponse;

                // Messages go straight into their buffer, without the trip check that locations
                // pass through.
                newMsgPredictions.add(vehicleMessage);
            }
        }

        @Override
        public void onReceiveEmptyUraResponse() {

        }

        @Override
        public void onFinishProcessingUraQuery() {
            if (Log.D) Log.d(TAG, "onFinishProcessingUraQuery()");
            // Must run before predictions is replaced, since it compares the previous round's list
            // with the new buffer.
            removeOutdatedPredictions();
            predictions = new ArrayList<>(newPredictions);
            msgPredictions = new ArrayList<>(newMsgPredictions);

            if (listener != null){
                listener.onUpdateData();
            }
            // Clearing after the copy leaves the published lists intact and starts the next round
            // empty.
            newPredictions.clear();
            newMsgPredictions.clear();
        }

        @Override
        public void onFailWithoutUraServer() {
            if (listener != null){
                listener.onFailWithoutUraServer();
            }
        }

        @Override
        public void onFailWithoutInternetConnection() {
            if (listener != null){
                listener.onFailWithoutInternetConnection();
            }
        }

        @Override
        public void onFailGettingResponse() {
            if (listener != null){
                listener.onFailGettingResponse();
            }
        }

        @Override
        public void onFailWithUnknownException(Exception e) {
            if (listener != null){
                listener.onFailWithUnknownException(e);
            }
        }
    };

    private UraVehicleLocationResponseProviderListener listener;

    private UraAppClient uraClient = null;

    public UraVehicleLocationResponseProvider(Context context){
        if (Log.D) Log.d(TAG, "new UraPredictionsResponseProvider");
        this.context = context;
        predictionsProvider =
                new SimpleUraPredictionsResponseProvider(this.context);

        predictionsProvider.setListener(this);
    }

    private void addPrediction(UraVehicleLocationResponse prediction){
        if (Log.V) Log.v(TAG, "addPrediction()");
        if (!isObsolete(prediction)){
            newPredictions.add(prediction);
        }
    }

    /**
     * A vehicle counts as obsolete unless the stop predictions know it and name the same trip; for
     * example, a location for vehicle 12 on trip A is kept only while the map holds vehicle 12
     * with trip A, and dropped if it holds trip B or has no entry for 12.
     */
    private boolean isObsolete(UraVehicleLocationResponse prediction){
        UraPredictionResponse arrivalTime = vehicleIdToPredictionMapping.get(prediction.getVehicleId());
        boolean result = true;

        if (arrivalTime != null){
            result = !prediction.getTripId().equals(arrivalTime.getTripId());
        }
        return result;
    }

    @Override
    public void onReceiveEmptyPredictionList() {
    }

    @Override
    public void onUpdateData() {
        // Copied so that later changes to the provider's map do not affect filtering during this
        // round.
        vehicleIdToPredictionMapping = new HashMap<>(
                predictionsProvider.vehicleIdToPredictionMapping);
        refreshVehicleQuery();
    }

    private void refreshVehicleQuery(){
        UraQuery query = new UraQuery();
        // Streams when polling is disabled in the configuration; otherwise the query is polled.
        query.setStream(!Configuration.getConfiguration().getServer().getPolling().isEnabled());
        query.setReturnList(getVehicleReturnList());
        query.setVehicleId(predictionsProvider.vehicleIds);

        // The query is set again only when it differs, so an identical refresh leaves the running
        // subscription alone.
        if (uraClient.getQuery() == null || !uraClient.getQuery().equals(query)){
            uraClient.setQuery(query, new UraAppClient.OnQueryListener() {
                @Override
                public void onReadyToStartQuery() {
                    // isStarted keeps a replaced query from opening a second subscription;
                    // startServerUpdates resets it.
                    if (!isStarted){
                        uraClient.startSubscribingToQuery();
                        isStarted = true;
                    }

                }
            });
        }
    }

    private List<String> getVehicleReturnList() {
        String[] list = {"vehicleid",
                "vehiclelatitude",
                "vehiclelongitude",
                "vehiclenextstopcode",
                "vehiclelinename",
                "tripid",
                "lowfloorvehicle"};
        return new ArrayList<>(Arrays.asList(list));
    }

    @Override
    public void addPrediction(int departureNumberId) {

    }

    @Override
    public void movePrediction(int oldId, int newId) {

    }

    @Override
    public void removePrediction(int departureNumberId) {

    }

    @Override
    public void onUpdateItemWithDepartureTime(int departureNumberId) {

    }

    /**
     * Builds the stop-level query for the predictions provider, asking for vehicle and trip ids so
     * that onUpdateData can target those vehicles.
     */
    @Override
    public UraQuery willPerformQuery() {
        UraQuery query = new UraQuery();
        query.setStream(!Configuration.getConfiguration().getServer().getPolling().isEnabled());
        String[] list = {"lineid", "linename", "directionid", "destinationtext", "destinationname",
                "estimatedtime","vehicleid", "tripid" };
        query.setReturnList(new ArrayList<>(Arrays.asList(list)));
        query.setStopId(new ArrayList<>(Arrays.asList(stopId)));
        return query;
    }

    @Override
    public boolean overridePrediction(UraPredictionResponse arrivalTime, UraPredictionResponse prediction) {
        return arrivalTime.getTripId().equals(prediction.getTripId())
                && arrivalTime.getVisitNumber() == prediction.getVisitNumber();
    }

    @Override
    public Comparator<UraPredictionResponse> willSortPredictions() {
        return null;
    }

    @Override
    public void onFinishProcessingUraQuery() {

    }

    @Override
    public void onFailGettingResponse() {

    }

    @Override
    public void onFailWithUnknownException(Exception e) {

    }

    /**
     * Both connection failures of the stop predictions reach the listener as a generic failed
     * response.
     */
    @Override
    public void onFailWithoutUraServer() {
        if (listener != null){
            listener.onFailGettingResponse();
        }
    }

    @Override
    public void onFailWithoutInternetConnection() {
        if (listener != null){
            listener.onFailGettingResponse();
        }
    }

    /**
     * Resetting isStarted lets the next vehicle query open a new subscription; the client and its
     * listener are created only once and then reused across restarts.
     */
    public void startServerUpdates(String id){
        if (Log.V) Log.v(TAG, "startServerUpdates()");
        stopId = id;
        predictionsProvider.startServerUpdates(id);
        isStarted = false;

        if (uraClient == null) {
            uraClient = new UraAppClient(context);
            uraClient.setListener(uraListener);
        }
    }

    /**
     * Tells the listener about each vehicle of the previous round that has no location in the new
     * buffer, matched by vehicle id; with old vehicles 1, 2, 3 and new 2, 3, 4, only vehicle 1 is
     * removed. Nothing is computed when no listener is set.
     */
    private void removeOutdatedPredictions(){
        if (listener != null){
            // we remove the outdated predictions
            List<UraVehicleLocationResponse> itemsToRemove =
                    new ArrayList<UraVehicleLocationResponse>();
            for (UraVehicleLocationResponse prediction : predictions) {
                boolean shouldRemove = true;
                for (UraVehicleLocationResponse newPrediction : newPredictions){
                    if (prediction.getVehicleId().equals(newPrediction.getVehicleId())){
                        shouldRemove = false;
                        break;
                    }
                }
                if (shouldRemove){
                    itemsToRemove.add(prediction);
                }
            }

            for (UraVehicleLocationResponse prediction : itemsToRemove){
                listener.removeEntry(prediction);
            }
        }
    }

    /**
     * Both queries are stopped only if the client was ever created; the location list and both
     * buffers are cleared either way.
     */
    public void stopServerUpdates() {
        if (Log.V) Log.v(TAG, "stopServerUpdates()");
        if (uraClient != null){
            uraClient.stopQuery();
            predictionsProvider.stopServerUpdates();
        }
        predictions.clear();
        newPredictions.clear();
        newMsgPredictions.clear();
    }

    public UraVehicleLocationResponseProviderListener getListener() {
        return listener;
    }

    public void setListener(UraVehicleLocationResponseProviderListener listener) {
        this.listener = listener;
    }
}

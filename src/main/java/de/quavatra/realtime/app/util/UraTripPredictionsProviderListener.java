package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Receives the changes of the trip list a {@link UraTripPredictionsProvider} keeps, and supplies
 * the query and the orders for it.
 */
public interface UraTripPredictionsProviderListener {

    void onUpdateTrip(UraPredictionResponse tripsFirstPrediction, int tripIndex);

    void onRemoveTrips(ArrayList<Integer> tripIndexes);

    void onUpdateData();

    Comparator<UraPredictionResponse> willSortTripPredictions();

    Comparator<UraPredictionResponse> willSortTrips();

    void onAddTrip(UraPredictionResponse tripsFirstPrediction, int tripIndex);

    UraQuery willPerformQuery();

    void onReceiveEmptyTripList();

    void onFinishProcessingUraQuery();

    void onFailWithoutUraServer();

    void onFailWithoutInternetConnection();

    void onFailGettingResponse();

    void onFailWithUnknownException(Exception e);
}

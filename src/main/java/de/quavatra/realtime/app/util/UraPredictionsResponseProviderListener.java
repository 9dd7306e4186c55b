package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;

import java.util.Comparator;

/**
 * Receives the changes of the prediction list a {@link UraPredictionsResponseProvider} keeps, and
 * supplies the query, the order and the replacement rule for it.
 */
public interface UraPredictionsResponseProviderListener {

    /**
     * @return true if newOne replaces current in the list
     */
    boolean overridePrediction(UraPredictionResponse current, UraPredictionResponse newOne);

    Comparator<UraPredictionResponse> willSortPredictions();

    void addPrediction(int newItemIndex);

    void movePrediction(int previousIndex, int newIndex);

    void removePrediction(int obsoleteItemIndex);

    void onUpdateItemWithDepartureTime(int itemIndex);

    void onUpdateData();

    /**
     * @return the query to send to the server
     */
    UraQuery willPerformQuery();

    void onReceiveEmptyPredictionList();

    void onFinishProcessingUraQuery();

    void onFailWithoutUraServer();

    void onFailWithoutInternetConnection();

    void onFailGettingResponse();

    void onFailWithUnknownException(Exception e);
}

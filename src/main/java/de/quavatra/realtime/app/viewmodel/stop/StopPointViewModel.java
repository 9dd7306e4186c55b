package de.quavatra.realtime.app.viewmodel.stop;

import android.content.Context;

import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraPredictionsResponseProvider;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionViewModel;

/**
 * This implementation of a prediction view model is suited for the stop point select screen.
 * Departures matching the highlighted trip and visit number are marked as selected.
 */
public class StopPointViewModel extends PredictionViewModel {
    private static final String TAG = StopPointViewModel.class.getName();

    /**
     * During the superclass constructor this is still the default null, so no entry is selected in
     * the first build. Only entries created after setHighlightedDeparture reflect it.
     */
    private String highlightedTripId = null;

    /**
     * <p>Create a new view model. This new view model will be filled with
     * departure view model attributes items for each prediction in the
     * given provider.</p>
     *
     * @param context  the context
     * @param response the provider containing the predictions
     */
    public StopPointViewModel(Context context, UraPredictionsResponseProvider response, String stopId) {
        super(context, response, stopId);

        if (Log.D) Log.d(TAG, "new StopPointViewModel()");
    }

    @Override
    public void setHighlightedDeparture(String highlightedTripId, int highlightedVisitNumber) {
        if (Log.V) Log.v(TAG, "setHighlightedDeparture()");

        this.highlightedTripId = highlightedTripId;
        this.highlightedVisitNumber = highlightedVisitNumber;
    }

    @Override
    public void createItemAttributes(int responseIndex) {
        if (Log.V) Log.v(TAG, "createItemAttributes()");

        UraPredictionResponse response = responses.get(responseIndex);
        // Both trip id and visit number must match; the trip id alone is not enough.
        boolean isHighlightedDeparture = highlightedTripId != null &&
                highlightedTripId.equals(response.getTripId()) &&
                highlightedVisitNumber == response.getVisitNumber();
        StopPointAttributes item = new StopPointAttributes(context, response, isHighlightedDeparture);
        // An index past the end appends instead of throwing. With 2 entries, index 5 lands at 2,
        // while index 1 inserts and moves the old entry 1 to 2.
        if (itemAttributes.size() < responseIndex) {
            itemAttributes.add(item);
        } else {
            itemAttributes.add(responseIndex, item);
        }
    }

    @Override
    public boolean updateItemAttributes(int responseIndex) {
        boolean fireItemChanged = false;

        if (Log.V) Log.v(TAG, "updateItemAttributes()");

        UraPredictionResponse response = responses.get(responseIndex);

        boolean isHighlightedDeparture = highlightedTripId != null &&
                highlightedTripId.equals(response.getTripId()) &&
                highlightedVisitNumber == response.getVisitNumber();
        StopPointAttributes item = new StopPointAttributes(context, response, isHighlightedDeparture);

        // Requires an existing entry at responseIndex. It is replaced only when it differs, so
        // equal rebuilds report no change.
        if (!itemAttributes.get(responseIndex).equals(item)) {
            itemAttributes.set(responseIndex, item);
            fireItemChanged = true;
        }

        return fireItemChanged;
    }
}

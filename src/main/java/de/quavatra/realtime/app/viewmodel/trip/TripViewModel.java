/*
 * Keeps the list of TripAttributes for the stops of one trip in step with the inherited list of
 * prediction responses. Each row's attributes are built from the response at the same index,
 * including whether it is the highlighted stop and which line fillers it shows, and those fillers
 * depend on where the row sits in the list. Because of that, inserting or removing at either end
 * also refreshes the neighbouring row that became or stopped being first or last.
 * setHighlightedDeparture must be called before attributes are built for the highlight to show.
 */
package de.quavatra.realtime.app.viewmodel.trip;

import android.content.Context;

import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraPredictionsResponseProvider;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionViewModel;

import java.util.List;

/**
 * A viewModel implementation for the trip use case.
 */
public class TripViewModel extends PredictionViewModel {

    private static final String TAG = TripViewModel.class.getName();

    /**
     * Null means no stop is highlighted, so no row is marked selected.
     */
    private String highlightedStopId = null;

    public TripViewModel(Context context, UraPredictionsResponseProvider responseProvider) {
        super(context, responseProvider, "");
    }

    @Override
    public void setHighlightedDeparture(String highlightedStopId, int highlightedVisitNumber) {
        if (Log.V) Log.v(TAG, "setHighlightedDeparture()");

        this.highlightedStopId = highlightedStopId;
        this.highlightedVisitNumber = highlightedVisitNumber;
    }

    @Override
    public void createItemAttributes(int position) {
        if (Log.V) Log.v(TAG, "createItemAttributes()");

        TripAttributes itemAttributes = createTripAttributes(position);
        // A position beyond the current size is appended; for example, with 2 attributes and
        // position 5 the new item lands at index 2.
        if (this.itemAttributes.size() < position) {
            this.itemAttributes.add(itemAttributes);
        } else {
            this.itemAttributes.add(position, itemAttributes);
        }
    }

    @Override
    public boolean updateItemAttributes(int position) {
        if (Log.V) Log.v(TAG, "updateItemAttributes()");

        TripAttributes itemAttributes = createTripAttributes(position);
        // A row is replaced only when the rebuilt attributes differ, and the return value tells
        // the caller whether it changed.
        boolean isEqual = (this.itemAttributes.get(position).equals(itemAttributes));
        if (!isEqual) {
            this.itemAttributes.set(position, itemAttributes);
        }
        return !isEqual;
    }

    @Override
    public void removeResponse(int position, List<UraPredictionResponse> responseList) {
        super.removeResponse(position, responseList);
        // After the first row is removed the new first row must lose its top filler, so it goes
        // through updateResponse again.
        if (position == 0 && responses.size() > 0) {
            updateResponse(0, responses);
        }
        // After removal, position equal to the new size means the last row was removed; for
        // example 3 rows minus index 2 leaves 2, so index 1 is refreshed to drop its bottom
        // filler.
        if (position == responses.size() && responses.size() > 0) {
            updateResponse(responses.size() -1, responses);
        }
    }

    @Override
    public void newResponse(int position, List<UraPredictionResponse> responseList) {
        super.newResponse(position, responseList);

        // A row inserted at the front pushes the old first row to index 1, which now needs a top
        // filler.
        if (position == 0 && responses.size() > 1) {
            updateResponse(1, responseList);
        }
        // A row appended at the end makes the previous last row, now at size - 2, a middle row
        // that needs a bottom filler.
        if (position == responseList.size() - 1 && responseList.size() > 1) {
            updateResponse(responseList.size() - 2, responseList);
        }
    }

    private TripAttributes createTripAttributes(int position) {
        if (Log.V) Log.v(TAG, "createTripAttributes()");

        UraPredictionResponse response = responses.get(position);

        // A row is selected only when both the stop id and the visit number match, so a stop
        // visited twice on one trip highlights just one visit.
        boolean isSelected = highlightedStopId != null
                && highlightedStopId.equals(response.getStopId())
                && highlightedVisitNumber == response.getVisitNumber();

        boolean topFillerVisible;
        boolean bottomFillerVisible;

        // With 3 rows the flags are (top, bottom) = (false, true), (true, true), (true, false); a
        // single row gets (false, false).
        if (position == 0) {
            topFillerVisible = false;
            bottomFillerVisible = responses.size() != 1;
        } else if (position < responses.size() - 1) {
            topFillerVisible = true;
            bottomFillerVisible = true;
        } else {
            topFillerVisible = true;
            bottomFillerVisible = false;
        }

        return new TripAttributes(context, response, isSelected, topFillerVisible,
                bottomFillerVisible);
    }

}

/*
 * Turns one UraPredictionResponse into the display values for one departure row on the stop point
 * screen: line avatar and title, the destination and its spoken description, an optional stop
 * point indicator, a low-floor flag, the selection state, and a formatted time with a
 * realtime-icon flag. StopPointViewModel builds one instance per response. PredictionViewModel
 * compares old and new instances with equals to decide which rows to report as changed.
 */
package de.quavatra.realtime.app.viewmodel.stop;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.LineAvatarIconFactory;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PredictionTimeIconUtils;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

/**
 * Attributes specific to the selected and tapped stopPoint such as the destinationText and the stopPointIndicator.
 */
public class StopPointAttributes extends ItemAttributes {
    private static final String TAG = StopPointAttributes.class.getName();

    public String destinationText;
    public String destinationContentDescriptionText;
    /**
     * Stays null unless the response has a non-void indicator and the appearance configuration
     * enables indicators for stop point departures.
     */
    public String stopPointIndicatorText;

    public String predictionTimeText;
    /**
     * Boxed so it can be null: null means the response carries no low-floor information, and the
     * adapter then hides the icon instead of showing either state.
     */
    public Boolean isLowFloorVehicle;
    /**
     * True when the response's trip id and visit number match the highlighted departure set in
     * StopPointViewModel.
     */
    public boolean isSelected;

    public boolean isPredictionIconVisible;

    /**
     * Create a new StopPointAttributes object.
     *
     * @param context    the context
     * @param prediction the prediction this item represents
     */
    public StopPointAttributes(Context context, UraPredictionResponse prediction, boolean isSelected) {
        // Avatar and title come from static helpers because they are evaluated inside the super
        // call, before any instance state exists.
        super(R.id.prediction_type,
                createAvatar(context, prediction, isSelected),
                createTitle(context, prediction)
        );

        destinationText = prediction.getDestinationText();
        destinationContentDescriptionText = context.getString(R.string.towards_format, destinationText);
        if (StringUtils.isNonVoid(prediction.getStopPointIndicator()) &&
                Configuration.getConfiguration().getAppearance().isStopPointIndicatorForStopPointDepartureEnabled()) {
            stopPointIndicatorText = prediction.getStopPointIndicator();
        }

        isLowFloorVehicle = prediction.getLowFloorVehicle();

        this.isSelected = isSelected;

        // A response counts as realtime when its vehicle id is non-void and not "0". Its single
        // time then goes into estimatedTime, otherwise into scheduledTime, and the other value
        // stays 0. For example, vehicle "417" with time 1000 gives estimated 1000 and scheduled 0,
        // while vehicle "0" gives estimated 0 and scheduled 1000; the max passed below is 1000 in
        // both cases.
        long estimatedTime = isPredictionRealtime(prediction) ? prediction.getEstimatedTime() : 0;
        long scheduledTime = isPredictionRealtime(prediction) ? 0 : prediction.getEstimatedTime();
        // The realtime icon flag depends on estimatedTime alone, so a timetable-based departure is
        // always judged with 0.
        isPredictionIconVisible = PredictionTimeIconUtils.isRealtimeIconVisible(estimatedTime);

        predictionTimeText = AppTimeUtils.getFormattedTimeText(
                context,
                estimatedTime,
                scheduledTime,
                Math.max(estimatedTime, scheduledTime));

        if (Log.V) Log.v(TAG, "new StopPointAttributes()");
    }

    /**
     * check if a trip/prediction is realtime or timetable based
     *
     * @param prediction the prediction this item represents
     */
    private boolean isPredictionRealtime(UraPredictionResponse prediction) {
        return StringUtils.isNonVoid(prediction.getVehicleId()) &&
                !prediction.getVehicleId().equals("0");
    }

    private static Drawable createAvatar(Context context, UraPredictionResponse response, boolean isSelected) {
        return LineAvatarIconFactory.getAvatarDrawableForLineName(context, response.getLineName(), response.getStopPointType(), isSelected);
    }

    private static String createTitle(Context context, UraPredictionResponse response) {
        return context.getResources().getString(R.string.line_number, response.getLineName());
    }

    @Override
    public boolean equals(Object o) {
        // After the superclass check, only the display fields are compared. A false result makes
        // the view model replace the item and notify listeners, so a field left out here would not
        // refresh its row when it changes.
        boolean isEqual = super.equals(o);
        if (isEqual) {
            StopPointAttributes attributes = (StopPointAttributes) o;
            isEqual = isPredictionIconVisible == attributes.isPredictionIconVisible &&
                    destinationText.equals(attributes.destinationText) &&
                    predictionTimeText.equals(attributes.predictionTimeText) &&
                    (stopPointIndicatorText == null ? attributes.stopPointIndicatorText == null : stopPointIndicatorText.equals(attributes.stopPointIndicatorText)) &&
                    isLowFloorVehicle == attributes.isLowFloorVehicle &&
                    isSelected == attributes.isSelected;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals with the usual 31 multiplier, and maps a null indicator
        // or a null low-floor flag to 0.
        int result = super.hashCode();
        result = 31 * result + destinationText.hashCode();
        result = 31 * result + predictionTimeText.hashCode();
        result = 31 * result + (stopPointIndicatorText != null ? stopPointIndicatorText.hashCode() : 0);
        result = 31 * result + (isLowFloorVehicle != null ? isLowFloorVehicle.hashCode() : 0);
        result = 31 * result + (isPredictionIconVisible ? 1 : 0);
        result = 31 * result + (isSelected ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Debug text only; tab-separated, and it omits isSelected and the avatar.
        return "StopPointAttributes{ " + destinationText + "\t" + stopPointIndicatorText + "\t" + isLowFloorVehicle + ",\t" + predictionTimeText + "\t" + isPredictionIconVisible + "}";
    }
}

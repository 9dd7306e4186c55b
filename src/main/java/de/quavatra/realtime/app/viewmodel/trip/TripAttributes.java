/*
 * Turns one prediction response into the fixed display values for a single stop row of a trip:
 * title, pearl avatar, direction text, formatted time, realtime-icon flag, line colour and the
 * flags for the line segments above and below the pearl. All values are computed once in the
 * constructor and held in final fields. The adapter reads them when binding a row, and the view
 * model compares old and new instances with equals to decide whether a row changed.
 */
package de.quavatra.realtime.app.viewmodel.trip;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.JourneyLocationIconsFactory;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PredictionTimeIconUtils;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

public class TripAttributes extends ItemAttributes {

    private static final String TAG = TripAttributes.class.getName();

    /**
     * Null when neither a stop point indicator nor a towards text is available.
     */
    public final String towardsText;
    public final String predictionTimeText;
    public final boolean isPredictionIconVisible;
    public final String modalType;
    /**
     * Colour of the sub-modality of the stop point type; the adapter paints both line fillers with
     * it.
     */
    public final int fillerColor;
    public final boolean isTopFillerVisible;
    public final boolean isBottomFillerVisible;
    public final boolean isSelected;

    public TripAttributes(Context context, UraPredictionResponse response,
                          boolean isSelected, boolean isTopFillerVisible,
                          boolean isBottomFillerVisible) {
        // The avatar must come from a static helper because nothing on this instance can run
        // before the super constructor call.
        super(R.id.prediction_type, createAvatarImage(context,
                response.getStopPointType(), isSelected), response.getStopPointName());

        // Only one of the two times is filled and the other stays 0, so later calls can tell a
        // realtime time from a scheduled one.
        long estimatedTime = 0;
        long nonEstimatedTime = 0;
        if (isPredictionRealtime(response)) {
            estimatedTime = response.getEstimatedTime();
        } else {
            nonEstimatedTime = response.getEstimatedTime();
        }

        // Uses estimatedTime, which stays 0 for a scheduled departure, so the realtime icon
        // depends only on live times.
        isPredictionIconVisible = PredictionTimeIconUtils.isRealtimeIconVisible(estimatedTime);
        towardsText = getTowardsText(context, response);

        // One of the two values is 0, so for non-negative times this picks the time that was set;
        // for example a scheduled time of 5000 gives estimatedTime 0, nonEstimatedTime 5000 and
        // nowTime 5000.
        long nowTime = Math.max(estimatedTime, nonEstimatedTime);
        predictionTimeText = AppTimeUtils.getFormattedTimeText(context, estimatedTime,
                nonEstimatedTime, nowTime);
        modalType = null;
        fillerColor = Configuration.getColorForSubModality(context, response.getStopPointType());
        this.isBottomFillerVisible = isBottomFillerVisible;
        this.isSelected = isSelected;
        this.isTopFillerVisible = isTopFillerVisible;

        if (Log.V) Log.v(TAG, "new TripAttributes()");
    }

    /**
     * A departure counts as realtime only when a vehicle id is present and is not the literal "0".
     */
    private boolean isPredictionRealtime(UraPredictionResponse response) {
        return StringUtils.isNonVoid(response.getVehicleId()) && !response.getVehicleId().equals("0");
    }

    /**
     * Picks one of three string formats: indicator with towards, indicator alone, or towards
     * alone, and returns null when neither part is present.
     */
    private String getTowardsText(Context context, UraPredictionResponse response) {
        if (Log.V) Log.v(TAG, "getTowardsText()");

        String towardsText = null;
        boolean isTowardsTextVisible = StringUtils.isNonVoid(response.getTowards());
        // The indicator is shown only if the appearance configuration enables it for stop point
        // departures and the response actually carries one.
        boolean isIndicatorVisible =
                Configuration.getConfiguration()
                        .getAppearance()
                        .isStopPointIndicatorForStopPointDepartureEnabled()
                        && StringUtils.isNonVoid(response.getStopPointIndicator());
        if (isIndicatorVisible && isTowardsTextVisible) {
            towardsText = context.getString(R.string.stop_point_indicator_towards_format,
                    response.getStopPointIndicator(), response.getTowards());
        } else if (isIndicatorVisible) {
            towardsText = context.getString(R.string.stop_point_indicator_format,
                    response.getStopPointIndicator());
        } else if (isTowardsTextVisible) {
            towardsText = context.getString(R.string.towards_format,response.getTowards());
        }

        return towardsText;
    }

    /**
     * A selected stop gets the secondary branding colour on its pearl; others get the colour of
     * their sub-modality.
     */
    private static Drawable createAvatarImage(Context context, String stopPointType,
                                              boolean isSelected) {
        if (Log.V) Log.v(TAG, "createAvatarImage()");
        return JourneyLocationIconsFactory.getPearlDrawableForStopLocation(context,
                isSelected ? context.getResources().getColor(R.color.secondary_branding_color)
                        : Configuration.getColorForSubModality(context, stopPointType));
    }

    /**
     * fillerColor and modalType are not compared, so two instances differing only in those count
     * as equal and updateItemAttributes leaves the row unchanged.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (super.equals(o)) {
            // The cast runs only after super.equals has returned true for o.
            TripAttributes that = (TripAttributes) o;
            if (this.isTopFillerVisible == that.isTopFillerVisible
                    && this.isBottomFillerVisible == that.isBottomFillerVisible
                    && this.isPredictionIconVisible == that.isPredictionIconVisible
                    && (this.towardsText != null ? this.towardsText.equals(that.towardsText)
                            : that.towardsText == null)
                    && this.predictionTimeText.equals(that.predictionTimeText)
                    && this.isSelected == that.isSelected) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Mixes in the same fields equals compares, so equal instances produce equal hash codes.
        int result = super.hashCode();
        result = 31*result + (towardsText != null ? towardsText.hashCode() : 0);
        result = 31*result + predictionTimeText.hashCode();
        result = 31*result + (isPredictionIconVisible ? 1 : 0);
        result = 31*result + (isTopFillerVisible ? 1 : 0);
        result = 31*result + (isBottomFillerVisible ? 1 : 0);
        result = 31*result + (isSelected ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TripAttributes{ " + this.towardsText + ",\t" + predictionTimeText + ",\t"
                + isPredictionIconVisible + ",\t"
                + isTopFillerVisible + ",\t" + isBottomFillerVisible + ",\t"
                + isSelected + "}";
    }

}

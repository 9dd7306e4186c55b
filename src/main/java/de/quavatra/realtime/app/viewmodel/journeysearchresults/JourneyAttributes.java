/*
 * Turns one JourneyWrapper into the display strings and icons for a journey row in the search
 * results. The constructor computes every field once, in a fixed order, and passes the shared
 * Context and TimePeriodLocalizedFormatter to private helpers. Each helper reads the wrapper's
 * times, trip elements, duration map or distance map. Only isExpanded and accessibleDrawable are
 * non-final, so the row can be expanded or collapsed later. toString puts the computed texts
 * together for logging.
 */
package de.quavatra.realtime.app.viewmodel.journeysearchresults;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.util.DistanceConversionUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.TimePeriodLocalizedFormatter;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;

public class JourneyAttributes extends BaseAttributes {

    private static final String TAG = JourneyAttributes.class.getName();

    /**
     * The wrapper is kept as well as the derived texts, so callers and toString can still reach
     * its UUID and trip elements.
     */
    public final JourneyWrapper journeyWrapper;

    public final String timesText;
    @Nullable
    public final Drawable realtimeIndicatorDrawable;
    @Nullable
    public Drawable accessibleDrawable = null;
    public final String distanceText;

    public final boolean isSelectionButtonVisible;

    public final String durationText;
    public final String walkText;
    public final String changesText;
    public boolean isExpanded;

    public JourneyAttributes(@NonNull final Context context,
                             @NonNull final JourneyWrapper journeyWrapper,
                             final boolean isExpanded,
                             @NonNull final TimePeriodLocalizedFormatter autoTimePeriodLocalizedFormatter) {
        super(R.id.journey_type);

        if (Log.V) {
            Log.v(TAG, "new JourneyAttributes()");
        }

        this.journeyWrapper = journeyWrapper;

        this.timesText = this.createTimesText(context, journeyWrapper);
        this.realtimeIndicatorDrawable = this.createJourneyRealtimeIndicatorDrawable(context, journeyWrapper);
        // The accessibility icon is only worked out when the low-floor display is switched on in
        // the configuration.
        if (Configuration.getConfiguration().getAppearance().isShowUra3LowFloorEnabled()) {
            this.accessibleDrawable = this.createJourneyAccessibleDrawable(context, journeyWrapper);
        }
        this.distanceText = this.createDistanceText(context, journeyWrapper);
        // build flavor compared against the navigation flavor
        this.isSelectionButtonVisible = "base".equals("navigation");
        this.durationText = this.createDurationText(journeyWrapper, autoTimePeriodLocalizedFormatter);
        this.walkText = this.createWalkText(context, journeyWrapper, autoTimePeriodLocalizedFormatter);
        this.changesText = this.createChangesText(context, journeyWrapper);
        this.isExpanded = isExpanded;
    }

    private String createTimesText(@NonNull final Context context,
                                   @NonNull final JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "createTimesText()");
        }

        // Start and end are formatted separately so that a day offset can be attached to the end
        // time alone.
        final String startTimeText = TimeConversionUtils.convertTimeInMillisToString(context.getApplicationContext(),
                journeyWrapper.getStartTimeInUnixEpochMillis());
        final String endTimeText = TimeConversionUtils.convertTimeInMillisToString(context.getApplicationContext(),
                journeyWrapper.getEndTimeInUnixEpochMillis());

        final String dayDifferenceString = TimeConversionUtils.getDayDifferenceAsString(context,
                journeyWrapper.getStartTimeInUnixEpochMillis(), journeyWrapper.getEndTimeInUnixEpochMillis());

        final String endTimeTextResult;
        // A non-empty day-difference string wraps the end time in the day-offset format. An empty
        // one leaves the plain end time.
        if (!dayDifferenceString.isEmpty()) {
            endTimeTextResult = context.getString(R.string.journey_end_time_with_day_offset_format, endTimeText, dayDifferenceString);
        } else {
            endTimeTextResult = endTimeText;
        }

        return context.getString(R.string.journey_times_style, startTimeText, endTimeTextResult);
    }

    @Nullable
    private Drawable createJourneyRealtimeIndicatorDrawable(@NonNull final Context context,
                                                            @NonNull final JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "createJourneyRealtimeIndicatorDrawable()");
        }

        // the first public transport leg without an estimated departure marks the journey as not realtime
        for (final JourneyTripElement element : journeyWrapper.getTripElements()) {
            if (element instanceof PublicTransportTrip && element.getStart().getEstimatedDepartureInUnixEpochMillis() == 0) {
                return context.getResources().getDrawable(R.drawable.ic_no_realtime_journey);
            }
        }

        // Reached when no public transport leg lacks an estimated departure. This also covers an
        // empty trip list, which therefore shows the realtime icon.
        return context.getResources().getDrawable(R.drawable.ic_realtime_journey);
    }

    @Nullable
    private Drawable createJourneyAccessibleDrawable(@NonNull final Context context,
                                                     @NonNull final JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "createJourneyAccessibleDrawable()");
        }

        Drawable resultDrawable = null;

        Boolean isLowFloor = null;

        // A leg counts as not accessible only when isLowFloorVehicle is Boolean.FALSE and the leg
        // is public transport. A null (unknown) or TRUE value changes nothing.
        for (final JourneyTripElement element : journeyWrapper.getTripElements()) {
            // journeys containing an individual trip get no accessibility indicator
            if (element instanceof IndividualTrip) {
                // This check comes before the low-floor test and returns null at once, even if an
                // earlier leg was already marked not accessible.
                return resultDrawable;
            }
            if (Boolean.FALSE.equals(element.isLowFloorVehicle()) && element instanceof PublicTransportTrip) {
                isLowFloor = false;
            }
        }

        // If no leg was marked false, the result stays null and no icon is shown. That is the case
        // when every leg is low-floor or unknown.
        if (Boolean.FALSE.equals(isLowFloor)) {
            resultDrawable = context.getResources().getDrawable(R.drawable.ic_inline_notaccessible);
        }

        return resultDrawable;
    }

    private String createDistanceText(@NonNull final Context context,
                                      @NonNull final JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "createDistanceText()");
        }

        // The overall distance is read from the "Total" entry of the distance map and cast to
        // Double.
        return DistanceConversionUtils.createDistanceText(context, (Double) journeyWrapper.getDistancesInM().get("Total"));
    }

    private String createDurationText(final JourneyWrapper journeyWrapper, final TimePeriodLocalizedFormatter autoTimePeriodLocalizedFormatter) {
        if (Log.V) {
            Log.v(TAG, "createDurationText()");
        }

        // The total duration is in whole minutes and is converted to milliseconds for the
        // formatter. For example, 42 min gives 42 × 60000 = 2520000 ms.
        return autoTimePeriodLocalizedFormatter.format(journeyWrapper.getTotalDurationInFullMin() * DateUtils.MINUTE_IN_MILLIS);
    }

    private String createWalkText(@NonNull final Context context,
                                  @NonNull final JourneyWrapper journeyWrapper,
                                  @NonNull final TimePeriodLocalizedFormatter autoTimePeriodLocalizedFormatter) {
        if (Log.V) {
            Log.v(TAG, "createWalkText()");
        }

        return createDurationAndDistanceText(context, journeyWrapper, "walk", autoTimePeriodLocalizedFormatter);
    }

    private String createDurationAndDistanceText(@NonNull final Context context,
                                                 @NonNull final JourneyWrapper journeyWrapper,
                                                 @NonNull final String key,
                                                 final TimePeriodLocalizedFormatter autoTimePeriodLocalizedFormatter) {
        if (Log.V) {
            Log.v(TAG, "createDurationAndDistanceText()");
        }

        // A missing duration map or a missing key both fall back to 0, so a journey without
        // walking still gets a "0"-duration text and not an exception.
        final Integer duration = (journeyWrapper.getDurationsInS() == null || !journeyWrapper.getDurationsInS().containsKey(key))
                ? Integer.valueOf(0) : (Integer) journeyWrapper.getDurationsInS().get(key);//TODO: default value?

        // The distance follows the same fallback rule, giving 0 m when the map or the key is
        // absent.
        final Double distance = (journeyWrapper.getDistancesInM() == null || !journeyWrapper.getDistancesInM().containsKey(key))
                ? Double.valueOf(0d) : (Double) journeyWrapper.getDistancesInM().get(key);//TODO: default value?

        // The boxed Integer and Double are unboxed into the int and double overload here.
        return createDurationAndDistanceText(context, duration, distance, autoTimePeriodLocalizedFormatter);
    }

    private String createDurationAndDistanceText(@NonNull final Context context,
                                                 final int durationInS,
                                                 final double distanceInM,
                                                 final TimePeriodLocalizedFormatter autoTimePeriodLocalizedFormatter) {
        if (Log.V) {
            Log.v(TAG, "createDurationAndDistanceText()");
        }

        final String durationString = createDurationText(durationInS, autoTimePeriodLocalizedFormatter);

        final String distanceString = DistanceConversionUtils.createDistanceText(context, distanceInM);

        // Only a non-empty distance string is put in the braced format, so an empty distance does
        // not produce empty brackets.
        final String formattedDistanceString = !distanceString.isEmpty() ? context.getString(R.string.parameter_braced_format, distanceString) : distanceString;

        return context.getString(R.string.journey_result_duration_distance_format, durationString, formattedDistanceString);
    }

    @NonNull
    private String createDurationText(final int durationInS, final TimePeriodLocalizedFormatter autoTimePeriodLocalizedFormatter) {
        if (Log.V) {
            Log.v(TAG, "createDurationText() - durationInS: "+durationInS);
        }

        // Multiplying the int seconds by the long constant is done in long arithmetic. For
        // example, 300 s becomes 300000 ms and is then formatted by the same formatter as the
        // total duration.
        return autoTimePeriodLocalizedFormatter.format(durationInS * DateUtils.SECOND_IN_MILLIS);
    }

    private String createChangesText(@NonNull final Context context,
                                     @NonNull final JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "createChangesText()");
        }

        // The change count is inserted into the journey_changes_format resource string.
        return context.getString(R.string.journey_changes_format, journeyWrapper.getNumberOfChanges());
    }

    @Override
    public String toString() {
        // The output is multi-line and tab-indented for log readability. It shows "^" when the row
        // is expanded and "v" when it is collapsed.
        return "JourneyAttributes{" + "\t" +
                timesText + " " + distanceText + "\n" +
                "\t\t\t\t" + " UUID: " + journeyWrapper.getUuid() + "\n" +
                "\t\t\t\t" +
                durationText + "\t" +
                walkText + "\t" +
                changesText + "\n" +
                "\t\t\t\t" + (isSelectionButtonVisible ? "'Start Navigation'" : "") + "\t\t\t" +
                (isExpanded ? "^" : "v") +
                '}';
    }

}

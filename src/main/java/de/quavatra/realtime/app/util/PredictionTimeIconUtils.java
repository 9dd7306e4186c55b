/*
 * Decides whether a departure shows the realtime icon or the scheduled icon. Every check reads the
 * shared Configuration: no icon is shown unless the distinction of scheduled and estimated
 * departures is enabled and the time format is not LEGACY. Beyond that, the time-based checks
 * treat a predicted arrival time of 0 as scheduled and any other value as realtime, while the
 * response-based check looks at the vehicle ID.
 */
package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig.TimeFormat;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Utility class checking visibility of icons depending on predicted arrival time and opted output rendering templates
 * of {@link UraPredictionResponse UraPredictionResponse}s.
 */
public class PredictionTimeIconUtils {
    private static final String TAG = PredictionTimeIconUtils.class.getName();

    public static boolean isRealtimeIconVisible(final long predictedArrivalTimeInMilliseconds) {
        if (Log.V) {
            Log.v(TAG, "isRealtimeIconVisible()");
        }
        boolean realtimeIconVisible = false;
        final TimeFormat timeFormat = Configuration.getConfiguration().getAppearance().getTimeFormat();
        if (Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
            // With both settings passing, the time-based checks complement each other: 0 shows
            // only the scheduled icon, and any nonzero time shows only the realtime one.
            realtimeIconVisible = timeFormat != TimeFormat.LEGACY && predictedArrivalTimeInMilliseconds != 0L;
        }
        return realtimeIconVisible;
    }

    public static boolean isRealtimeIconVisible(final UraPredictionResponse uraPredictionResponse) {
        boolean realtimeIconVisible = false;
        final TimeFormat timeFormat = Configuration.getConfiguration().getAppearance().getTimeFormat();
        if (Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
            // Realtime here depends only on the vehicle ID of the response; for example, an ID of
            // "0" or an empty ID gives false.
            realtimeIconVisible = timeFormat != TimeFormat.LEGACY && isPredictionRealtime(uraPredictionResponse);
        }
        return realtimeIconVisible;
    }

    /**
     * Checks whether the prediction is tagged as realtime depending on whether it contains information about associated vehicle,
     * i.e. a vehicle ID that is neither empty nor "0".
     */
    private static boolean isPredictionRealtime(final UraPredictionResponse uraPredictionResponse) {
        boolean realtime = false;
        if (StringUtils.isNonVoid(uraPredictionResponse.getVehicleId()) && !uraPredictionResponse.getVehicleId().equals("0")) {
            realtime = true;
        }
        return realtime;
    }

    public static boolean isScheduledIconVisible(final long predictedArrivalTimeInMilliseconds) {
        if (Log.V) {
            Log.v(TAG, "isScheduledIconVisible()");
        }
        boolean scheduledIconVisible = false;
        final TimeFormat timeFormat = Configuration.getConfiguration().getAppearance().getTimeFormat();
        if (Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
            // Equality with 0 here mirrors the inequality in the realtime check, so for the same
            // time at most one of the two icons is visible.
            scheduledIconVisible = timeFormat != TimeFormat.LEGACY && predictedArrivalTimeInMilliseconds == 0L;
        }
        return scheduledIconVisible;
    }
}

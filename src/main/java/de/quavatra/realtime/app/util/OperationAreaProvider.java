/*
 * Keeps a latitude/longitude bounding box around all stop points and tells whether a location lies
 * inside it. The single instance reads the four bounds from the default shared preferences when it
 * is created. If any bound is missing, it computes them from the stop points and stores them back.
 * updateOperationArea rebuilds the box from current stop data, while isLocationInsideOperationArea
 * and getOperationArea read the bounds held in memory.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.application.RealtimeApp;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;

import java.util.ArrayList;

/**
 * A class providing once calculated min/max values for latitude and longitude for the operation area of the app. The
 * values are stored in the default shared preferences.
 */
public class OperationAreaProvider {
    private static final String TAG = OperationAreaProvider.class.getName();

    private static final String OPERATION_AREA_MIN_LATITUDE_KEY = "operation_area_min_latitude";
    private static final String OPERATION_AREA_MAX_LATITUDE_KEY = "operation_area_max_latitude";
    private static final String OPERATION_AREA_MIN_LONGITUDE_KEY = "operation_area_min_longitude";
    private static final String OPERATION_AREA_MAX_LONGITUDE_KEY = "operation_area_max_longitude";

    private static OperationAreaProvider OPERATION_AREA_PROVIDER;

    private final Context context;

    /**
     * NaN marks a bound as unknown; the constructor, the reset and the search all rely on this
     * marker.
     */
    private double minLatitude = Double.NaN;
    private double maxLatitude = Double.NaN;
    private double minLongitude = Double.NaN;
    private double maxLongitude = Double.NaN;

    public static OperationAreaProvider getInstance() {
        if (Log.D) {
            Log.d(TAG, "newInstance()");
        }
        // The instance is created on the first call only, so the preference read and any stop scan
        // in the constructor run just then.
        if (OPERATION_AREA_PROVIDER == null) {
            OPERATION_AREA_PROVIDER = new OperationAreaProvider();
        }
        return OPERATION_AREA_PROVIDER;
    }

    private OperationAreaProvider() {
        if (Log.D) {
            Log.d(TAG, "OperationAreaProvider()");
        }
        this.context = RealtimeApp.getRealtimeApp();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // NaN is the default, so a key never written comes back as NaN and triggers the rebuild
        // below.
        minLatitude = getDouble(preferences, OPERATION_AREA_MIN_LATITUDE_KEY, Double.NaN);
        maxLatitude = getDouble(preferences, OPERATION_AREA_MAX_LATITUDE_KEY, Double.NaN);
        minLongitude = getDouble(preferences, OPERATION_AREA_MIN_LONGITUDE_KEY, Double.NaN);
        maxLongitude = getDouble(preferences, OPERATION_AREA_MAX_LONGITUDE_KEY, Double.NaN);
        if (Double.isNaN(minLatitude) || Double.isNaN(maxLatitude) || Double.isNaN(minLongitude)
                || Double.isNaN(maxLongitude)) {
            updateOperationArea();
        }
    }

    private double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
        // Preferences hold no double, so each value is stored as its 64-bit long pattern; this
        // decoding must match the encoding in putDouble.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    /**
     * Determines whether the given location is inside the whole operation area of the app or not.
     *
     * @param location
     *         the location to check.
     * @return {@code true} if the given {@code location} is inside of the operation area. {@code false}
     * otherwise.
     */
    public boolean isLocationInsideOperationArea(final Location location) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // Bounds are inclusive. A NaN bound makes every comparison false, so while the box is
        // unknown any location counts as inside.
        return !(latitude < minLatitude || latitude > maxLatitude || longitude < minLongitude || longitude > maxLongitude);
    }

    /**
     * Check the all {@link de.quavatra.realtime.app.ura.response.UraStopInformationResponse UraStopInformationResponse}s to find the max and min values of
     * coordinates, which define the area of the app operation.
     */
    public void updateOperationArea() {
        // Clearing first lets the search start fresh instead of only widening the old box.
        resetOperationArea();
        findOperationArea();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each putDouble returns the same editor, so the four writes chain into a single apply. If
        // no stop gave a coordinate, NaN is stored and the next construction searches again.
        putDouble(putDouble(putDouble(putDouble(preferences.edit(),
                        OPERATION_AREA_MIN_LATITUDE_KEY, minLatitude), OPERATION_AREA_MAX_LATITUDE_KEY, maxLatitude),
                OPERATION_AREA_MIN_LONGITUDE_KEY, minLongitude), OPERATION_AREA_MAX_LONGITUDE_KEY, maxLongitude).apply();
    }

    public Double[] getOperationArea() {
        // The order is min latitude, min longitude, max latitude, max longitude, that is the
        // south-west corner followed by the north-east corner.
        return new Double[]{minLatitude, minLongitude, maxLatitude, maxLongitude};
    }

    private SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit,
                                               final String key, final double value) {
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    private void resetOperationArea() {
        minLatitude = Double.NaN;
        maxLatitude = Double.NaN;
        minLongitude = Double.NaN;
        maxLongitude = Double.NaN;
    }

    private void findOperationArea() {
        // A null list leaves all four bounds NaN.
        final ArrayList<UraStopInformationResponse> allStopPoints = new StaticMapDataFacadeSync(context).getAllStopPoints();
        if (allStopPoints != null) {
            for (final UraStopInformationResponse stop : allStopPoints) {
                final double latitude = stop.getLatitude();
                final double longitude = stop.getLongitude();

                // A coordinate of exactly 0 is skipped. Latitude and longitude are checked
                // separately, so a stop may add only one of them.
                if (latitude != 0) {
                    // Math.min and Math.max return NaN when either argument is NaN, so the first
                    // usable value seeds both bounds. Example: latitudes 0, 51.5, 51.2 give min
                    // 51.2 and max 51.5.
                    minLatitude = Double.isNaN(minLatitude) ? latitude : minLatitude;
                    maxLatitude = Double.isNaN(maxLatitude) ? latitude : maxLatitude;
                    minLatitude = Math.min(latitude, minLatitude);
                    maxLatitude = Math.max(latitude, maxLatitude);
                }

                if (longitude != 0) {
                    minLongitude = Double.isNaN(minLongitude) ? longitude : minLongitude;
                    maxLongitude = Double.isNaN(maxLongitude) ? longitude : maxLongitude;
                    minLongitude = Math.min(longitude, minLongitude);
                    maxLongitude = Math.max(longitude, maxLongitude);
                }
            }
        }
    }
}

/*
 * Turns a distance in meters into localized text. Distances of 10 m or more are rounded to the
 * nearest 10 m. Below 1000 m, the rounded value fills the meter string without decimals. Otherwise
 * the unrounded distance is shown in kilometers.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.R;

import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Provides utility functions for distance to string conversions
 */
public class DistanceConversionUtils {
  private static final String TAG = DistanceConversionUtils.class.getName();
  private static final double KILOMETER_IN_METER = 1000.0;

  public static String createDistanceText(Context context, double distanceInMeter) {
    if (Log.V) Log.v(TAG, "createDistanceText() - distanceInMeter: " + distanceInMeter);

    double distance = distanceInMeter;
    String distanceTextRepresentation = "";

    // Only exactly 0.0 yields ""; every other value, including a negative one, is formatted.
    if (distance != 0.0) {
      NumberFormat numberFormat = getNumberFormat(distance);
      double roundedDistance = getRoundedDistance(distance);
      distanceTextRepresentation = context.getString(getStringId(roundedDistance),
          numberFormat.format(roundedDistance >= KILOMETER_IN_METER ? distance / KILOMETER_IN_METER : roundedDistance));
    }
    return distanceTextRepresentation;
  }

  private static double getRoundedDistance(double distanceInMeter) {
    double roundedDistance = distanceInMeter;
    if (Log.V) Log.v(TAG, "getRoundedDistance()");
    if (distanceInMeter >= 10) {
      // the distance is rounded to 10s
      roundedDistance = Math.round(roundedDistance / 10.0) * 10;
    }
    return roundedDistance;
  }

  private static int getStringId(double distanceInMeter) {
    if (Log.V) Log.v(TAG, "getStringId()");
    return distanceInMeter < 1000.0 ? R.string.distance_in_m_format : R.string.distance_in_km_format;
  }

  private static NumberFormat getNumberFormat(double distanceInMeter) {
    if (Log.V) Log.v(TAG, "getNumberFormat()");
    NumberFormat numberFormat = NumberFormat.getInstance();
    if (distanceInMeter < 10.0) {
      numberFormat.setMaximumFractionDigits(0);
    }
    if (distanceInMeter < 1000.0) {
      numberFormat.setMaximumFractionDigits(0);
    } else {
      // Whole kilometers drop the decimal, so 2000 m shows as "2" rather than "2.0".
      if ((distanceInMeter % 1000.0) != 0.0) {
        numberFormat.setMaximumFractionDigits(1);
      } else {
        numberFormat.setMaximumFractionDigits(0);
      }
      numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }
    return numberFormat;
  }
}

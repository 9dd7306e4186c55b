/*
 * Formats departure times and the "updated" status line according to the configured appearance.
 * getFormattedTimeText reads the configured TimeFormat on every call and hands off to
 * TimeConversionUtils, passing the current system time wherever the output is relative.
 * getUpdatedStatusText renders a timestamp with the device's date and time formats. It then picks
 * one of two string resources, using the same LEGACY-plus-distinction test that selects the legacy
 * representation.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.configuration.AppearanceConfig;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.text.DateFormat;
import java.util.Date;

public class AppTimeUtils {

  private static final String TAG = AppTimeUtils.class.getName();

  /**
   * Produces the time text in the correct format derived from current
   * configuration.
   */
  public static String getFormattedTimeText(Context context, long scheduledTimeInMillis, long estimatedTimeInMillis, long timeInMillis) {

    AppearanceConfig.TimeFormat timeFormat = Configuration.getConfiguration().getAppearance().getTimeFormat();

    if (timeFormat == AppearanceConfig.TimeFormat.COUNTDOWN) {
      int relativeTimeUsageThresholdInMin = Configuration.getConfiguration().getAppearance().getRelativeTimeUsageThresholdInMin();
      // The configured threshold is passed in the same argument slot that the LEGACY fallback
      // below fills with a fixed value.
      return TimeConversionUtils.getTimeInCountdownRepresentation(context, relativeTimeUsageThresholdInMin, timeInMillis, System.currentTimeMillis());
    } else if (timeFormat == AppearanceConfig.TimeFormat.TOD) {
      return TimeConversionUtils.convertTimeInMillisToString(context, timeInMillis);
    } else if (timeFormat == AppearanceConfig.TimeFormat.LEGACY) {
      if (Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
        return TimeConversionUtils.getTimeInLegacyRepresentation(context, scheduledTimeInMillis, estimatedTimeInMillis, System.currentTimeMillis());
      } else {
        // With the distinction disabled, LEGACY falls back to the countdown representation. The
        // threshold slot gets 8736 * 60 = 524160 instead of the configured value.
        return TimeConversionUtils.getTimeInCountdownRepresentation(context, 8736 * 60, timeInMillis, System.currentTimeMillis());
      }
    } else {
      // Any other TimeFormat, including null, yields an empty string.
      return "";
    }
  }

  public static String getUpdatedStatusText(Context context, long timeInMillis) {
    // A null context skips all formatting; it logs a warning and returns "".
    if (context != null) {
      if (Log.V) Log.v(TAG, "getUpdatedStatusText()");

      Date date = new Date(timeInMillis);
      DateFormat dateFormat;
      DateFormat timeFormat;

      // Formats taken from the application context follow the device's locale and 12/24-hour
      // setting. Without one, the JVM default date and time instances are used.
      if (context.getApplicationContext() != null) {
        dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
      } else {
        dateFormat = DateFormat.getDateInstance();
        timeFormat = DateFormat.getTimeInstance();
      }

      // The wording depends on whether scheduled and estimated departures are distinguished.
      if (Configuration.getConfiguration().getAppearance().getTimeFormat() == AppearanceConfig.TimeFormat.LEGACY
          && Configuration.getConfiguration().getAppearance().isDistinctionOfScheduledAndEstimatedDeparturesEnabled()) {
        return context.getResources().getString(R.string.updated_on_date, dateFormat.format(date), timeFormat.format(date));
      } else {
        return context.getResources().getString(R.string.updated_on_date_schedule_times_disabled, dateFormat.format(date), timeFormat.format(date));
      }
    }
    if (Log.W) Log.w(TAG, "getUpdatedStatusText() - Context may not be null");
    return "";

  }
}

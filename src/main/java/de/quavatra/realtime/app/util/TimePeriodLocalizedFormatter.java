package de.quavatra.realtime.app.util;

import android.content.Context;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimePeriodLocalizedFormatter {

    private static final String TAG = TimePeriodLocalizedFormatter.class.getName();

    private PeriodFormatter periodFormatter;

    /**
     * App context.
     */
    private Context context;

    /**
     * Offset added to periods of at least half a minute, so the printed minutes are rounded.
     */
    private static long HALF_MINUTE_IN_MILLIS = (30 * 1000);

    public TimePeriodLocalizedFormatter(Context context) {

        if (Log.V) {
            Log.v(TAG, "new TimePeriodLocalizedFormatter()");
        }

        this.context = context;

        // create period formatter with localized names
        periodFormatter = new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix(getString(R.string.time_period_day),
             getString(R.string.time_period_days))
            .appendSeparator(getString(R.string.time_period_separator),
            		getString(R.string.time_period_separator_last))
            .appendHours()
            .appendSuffix(getString(R.string.time_period_hour),
            		getString(R.string.time_period_hours))
            .appendSeparator(getString(R.string.time_period_separator),
            		getString(R.string.time_period_separator_last))
            .appendMinutes()
            .appendSuffix(getString(R.string.time_period_minute),
            		getString(R.string.time_period_minutes))
            .toFormatter();
    }

    private String getString(int resId) {
        if (Log.V) {
            Log.v(TAG, "getString()");
        }

        return context.getString(resId);
    }

    /**
     * Format the period in days, hours and minutes.
     *
     * @param periodInMillis The period which should be formatted.
     * @return Period of the given milliseconds.
     */
    public String format(long periodInMillis) {
        if (Log.V) {
            Log.v(TAG, "format() - periodInMillis: " + periodInMillis);
        }

    	long periodWithOffsetInMillis = periodInMillis;

        // round to the nearest minute for periods of at least half a minute
        if (periodInMillis >= HALF_MINUTE_IN_MILLIS) {
        	periodWithOffsetInMillis = periodInMillis + HALF_MINUTE_IN_MILLIS;
        }

        Period period = new Period(periodWithOffsetInMillis);
        // Period(long) fills only the time fields. normalizedStandard splits them across days and
        // time units before printing.
        return periodFormatter.print(period.normalizedStandard(PeriodType.dayTime()));
    }
}

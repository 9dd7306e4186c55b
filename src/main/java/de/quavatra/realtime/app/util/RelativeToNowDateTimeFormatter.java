package de.quavatra.realtime.app.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Formats a timestamp relative to a given "now" in the device's default time zone and locale.
 */
public class RelativeToNowDateTimeFormatter {
    private static final String TAG = RelativeToNowDateTimeFormatter.class.getName();
    private Context context;

    /**
     * Format a given UNIX timestamp for the Date display.
     *
     * Dates on the same day are formatted in the short time format HH:MM.
     *
     * Dates less than 10 calendar days apart are outputted in the format 'HH:MM +3d'.
     *
     * Dates beyond this threshold are formatted with the DateFormat.SHORT format. (25.7.14 15:55).
     */
    public RelativeToNowDateTimeFormatter(Context context) {
        if (Log.D) {
            Log.d(TAG, "new RelativeDayTimeFormatter()");
        }
        this.context = context;
    }

    public String formatRelativeTo(final long nowTimestampAsUnixEpochInMillis, final long timestampAsUnixEpochInMillis) {
        if (Log.V) {
            Log.v(TAG, "format() - timestampAsUnixEpochInMillis: " + timestampAsUnixEpochInMillis);
        }
        DateTime now = new DateTime(nowTimestampAsUnixEpochInMillis);
        DateTime other = new DateTime(timestampAsUnixEpochInMillis);
        Date dateToFormat = new Date(timestampAsUnixEpochInMillis);

        String formattedDate;

        if (isSameDay(now, other)) {
            formattedDate = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(dateToFormat);
        } else {
            // The result is signed, so a timestamp on an earlier day gives a negative count. For
            // example, -2 is within 10 days either way and takes the "+n days" branch.
            long daysApart = differenceInCalendarDays(now, other);
            if (Math.abs(daysApart) < 10) {
                // Example: now is 23:50 on day 1 and the timestamp is 00:10 on day 3. That is 2
                // calendar days apart, so the time is shown with a day count of 2.
                formattedDate = xDaysApartTimeAsString(dateToFormat, daysApart);
            } else {
                formattedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(dateToFormat);
            }
        }

        return formattedDate;
    }

    /**
     * Formats the time of the date together with the number of days it lies apart, as example: '8:14 +5d'.
     */
    private String xDaysApartTimeAsString(Date dateToFormat, long daysApart) {
        if (Log.V) {
            Log.v(TAG, "xDaysApartTimeAsString()");
        }
        String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(dateToFormat);
        String days = NumberFormat.getInstance(Locale.getDefault()).format(daysApart);
        // The format resource receives the time first and the day count second.
        return context.getString(R.string.shift_time_by_n_days_format, time, days);
    }

    private boolean isSameDay(DateTime now, DateTime other) {
        if (Log.V) {
            Log.v(TAG, "isSameDay()");
        }
        // Both values are cut to the start of their day in the same default zone. 23:59 and 00:01
        // on the next day are therefore different days.
        DateTime nowAtStartOfDay = now.withTimeAtStartOfDay();
        DateTime otherAtStartOfDay = other.withTimeAtStartOfDay();

        return nowAtStartOfDay.equals(otherAtStartOfDay);
    }

    /**
     *
     * @param dayOfWeek
     *        - use constants of {@code Calendar}, e.g. Calendar.FRIDAY
     * @return {@code true} if {@code dayOfWeek} is referring to today. {@code false} otherwise.
     */
    public static boolean isToday(int dayOfWeek) {
        if (Log.V) {
            Log.v(TAG, "isToday()");
        }
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_WEEK);
        return today == dayOfWeek;
    }

    private long differenceInCalendarDays(DateTime now, DateTime other) {
        if (Log.V) {
            Log.v(TAG, "differenceInCalendarDays()");
        }
        // Example: 23:59 on one day to 00:01 on the next day counts as 1 day, although only two
        // minutes pass.
        DateTime nowAtStartOfDay = now.withTimeAtStartOfDay();
        DateTime otherAtStartOfDay = other.withTimeAtStartOfDay();

        // counts calendar days, so days shortened by a daylight saving change still count as whole days
        return Days.daysBetween(nowAtStartOfDay, otherAtStartOfDay).getDays();
    }

}

package de.quavatra.realtime.app.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeConversionUtils {

	private static final String TAG = TimeConversionUtils.class.getName();
	public static final long HALF_A_MINUTE_IN_MILLIS = (30 * 1000);
	private static final int MINUTE_IN_SECONDS = 60;

	/**
	 * This function converts a timeInMillis to a human readable time string
	 * (with localized time format).
	 *
	 * @param context The Android context used for to get time format.
	 * @param timeInMillis Time which should be formatted.
	 *
	 * @return A human-readable String based on the parameter timeInMillis.
	 */
	public static String convertTimeInMillisToString(Context context, long timeInMillis) {

		String time = "";
		java.text.DateFormat sdf = null;
		if (Log.V) {
			Log.v(TAG, "convertTimeInMillisToString() - timeInMillis: " + timeInMillis);
		}

		Date vehicleTime = new Date(timeInMillis);

		// Without a context, the JVM default time format is used instead of the device's
		// 12/24-hour setting.
		if (context != null) {
			sdf = DateFormat.getTimeFormat(context);
		} else {
			sdf = java.text.DateFormat.getTimeInstance();
		}

		time = sdf.format(vehicleTime);
		return time;
	}

	/**
	 * This function converts a timeInMillis to a human readable short date
	 * string (with localized date and time format).
	 *
	 * @param context The Android context used for to get date/time format.
	 * @param timeInMillis Time which should be formatted.
	 *
	 * @return A human-readable String based on the parameter timeInMillis.
	 */
	public static String convertTimeInMillisToDateAndTimeShort(Context context, long timeInMillis) {

	    String dateTimeAsString = null;

		if (Log.V) {
			Log.v(TAG, "convertTimeInMillisToDateAndTimeShort() - timeInMillis: " + timeInMillis);
		}

		// if the datetime is today, don't show the date
		if (DateUtils.isToday(timeInMillis)) {
			dateTimeAsString = convertTimeInMillisToString(context, timeInMillis);
		} else {

			// use system locale for a numeric date without year plus the time
			int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;

			dateTimeAsString = DateUtils.formatDateTime(context, timeInMillis, flags);
		}

		return dateTimeAsString;
	}

	/**
	 * This function converts a time period in millis to localized minute (short)
	 * time period format.
	 *
	 * @param context The Android context used for to get localized resources.
	 * @param durationInMillis Time period which should be formatted.
	 *
	 * @return String describing the time period in rounded minutes, or the "due" text if it is not positive.
	 */
	public static String convertTimePeriodInMillisToStringShort(Context context, long durationInMillis) {
		if (Log.V) {
			Log.v(TAG, "convertTimePeriodInMillisToStringShort() - durationInMillis: " + durationInMillis);
		}
		// The first division is integer division, so the value is cut to whole seconds before
		// rounding. For example, 89,999 ms gives 89 s, which is 1.48 and rounds to 1 min, while
		// 90,000 ms gives 1.5, which rounds to 2. Anything from -30 s to 29 s rounds to 0 or less
		// and yields the due text.
		long durationInMinutes = Math.round(durationInMillis / 1000 / 60.0);
		return durationInMinutes > 0 ? context.getResources().getString(R.string.minute_format, String.valueOf(durationInMinutes)) : context.getResources().getString(R.string.due);
	}

	/**
	 * This function converts a time period in millis to localized long
	 * time period format (weeks, days, hours and minutes).
	 *
	 * @param context The Android context used for to get localized resources.
	 * @param timeInMillis Time period which should be formatted.
	 *
	 * @return String describing the time period, or the "due" text if it is shorter than half a minute.
	 */
	public static String convertTimePeriodInMillisToStringLong(Context context, long timeInMillis) {

	    String ret = "";

		if (Log.V) {
			Log.v(TAG, "convertTimePeriodInMillisToStringLong() - timeInMillis: " + timeInMillis);
		}

		// Period cuts minutes off rather than rounding, so half a minute is added first to round
		// to the nearest minute. For example, 89,000 + 30,000 = 119,000, which is 1 min, and
		// 90,000 + 30,000 = 120,000, which is 2 min. Inputs under 30 s stay below 60,000 and give
		// the due text.
		long roundedTimeInMillis = timeInMillis + HALF_A_MINUTE_IN_MILLIS;

		if (roundedTimeInMillis < 1 * MINUTE_IN_SECONDS * 1000) {
			ret = context.getResources().getString(R.string.due);
		} else {

			PeriodFormatter timePeriodFormatter = new PeriodFormatterBuilder()

			.appendWeeks()
			.appendSuffix(context.getString(R.string.time_period_week_short))
			.appendSeparator(context.getString(R.string.time_period_separator), context.getString(R.string.time_period_separator_last))

			.appendDays()
			.appendSuffix(context.getString(R.string.time_period_day_short))
			.appendSeparator(context.getString(R.string.time_period_separator), context.getString(R.string.time_period_separator_last))

			.appendHours()
			.appendSuffix(context.getString(R.string.time_period_hour_short))
			.appendSeparator(context.getString(R.string.time_period_separator), context.getString(R.string.time_period_separator_last))

			.appendMinutes()
			.appendSuffix(context.getString(R.string.time_period_minute_short))

			.toFormatter();

			// Period(long) fills only the time fields, so hours can exceed 24. normalizedStandard
			// carries them into 24-hour days and 7-day weeks. For example, 90,000,000 ms prints as
			// 1 day and 1 hour. Seconds are never printed.
			Period p = new Period(roundedTimeInMillis);

			ret = timePeriodFormatter.print(p.normalizedStandard());
		}

		return ret;
	}

	/**
	 * This function calculates the day difference between two given timestamps.
	 *
	 * Note: In the UI, the result may be appended to the time string,
	 * thus you should take care about readability.
	 *
	 * @param context The Android context used for to get the localized resources.
	 * @param timestampAInMillis One time stamp.
	 * @param timestampBInMillis Another time stamp (typically the later one).
	 *
	 * @return An empty string if the time stamps are on the same day,
	 * 		   otherwise the signed day difference with a day/days label.
	 */
	public static String getDayDifferenceAsString(Context context, long timestampAInMillis, long timestampBInMillis) {

	    String dayDiffAsString = "";

		if (Log.V) {
			Log.v(TAG, "getDayDifferenceAsString() - startTimeInMillis: " + timestampAInMillis + " endTimeInMillis: " + timestampBInMillis);
		}

		DateTime startDate = new DateTime(timestampAInMillis);
		DateTime endDate = new DateTime(timestampBInMillis);
		// Both ends are moved to local midnight first, so only the calendar day counts. For
		// example, 23:50 to 00:10 the next day gives 1.
		long diffInDays = Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays();

		String sign = diffInDays < 0 ? "-" : "+";
		String day = context.getString(R.string.time_period_day);
		String days = context.getString(R.string.time_period_days);
		// The singular label is used only for a difference of exactly one day in either direction.
		String pluralSingular = Math.abs(diffInDays) > 1 ? days : day;

		// Timestamps on the same day give an empty string.
		if (diffInDays != 0) {
			dayDiffAsString = context.getString(R.string.day_offset, sign, Math.abs(diffInDays), pluralSingular);
		}

		return dayDiffAsString;
	}

	/**
	 * This function calculates the day difference between two given timestamps.
	 *
	 * Example: If timestampBInMillis is on the day after timestampAInMillis, the function returns 1.
	 *
	 * @param timestampAInMillis One time stamp.
	 * @param timestampBInMillis Another time stamp (typically the later one).
	 *
	 * @return Day difference as long, 0 if the time stamps are on the same day.
	 */
	public static long getDayDifferenceAsNumber(long timestampAInMillis, long timestampBInMillis) {

	    long diffInDays = 0;

		if (Log.V) {
			Log.v(TAG, "getDayDifferenceAsString() - startTimeInMillis: " + timestampAInMillis + " endTimeInMillis: " + timestampBInMillis);
		}

		DateTime startDate = new DateTime(timestampAInMillis);
		DateTime endDate = new DateTime(timestampBInMillis);
		// The result is negative when B lies on an earlier day than A.
		diffInDays = Days.daysBetween(startDate.withTimeAtStartOfDay(), endDate.withTimeAtStartOfDay()).getDays();

		return diffInDays;
	}

	/**
	 * Try to convert a calendar to a short date string, this method does not provide exact information
	 * regarding an event but rather a "human-readable" description of the date relative to the current date.
	 * @param calendar Some calendar
	 * @param fallback returned if the date is today (e.g. todays date)
	 * @return "yesterday"/"tomorrow"/day of week/short date/fallback
	 */
	public static String convertDateToStringShort(Context context, Calendar calendar, String fallback) {
		if (Log.V) {
			Log.v(TAG, "convertDateToStringShort()");
		}

		String result = fallback;

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		if (!DateUtils.isToday(calendar.getTimeInMillis())) {
			if ((calendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) || (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
				// replace date with "yesterday" or "tomorrow"
				result = (String) DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.DAY_IN_MILLIS);
			} else {

				// check if the date is in the current week
				boolean sameWeek = calendar.get(Calendar.WEEK_OF_YEAR) == Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) && Math.abs(calendar.getTimeInMillis() - System.currentTimeMillis()) < DateUtils.WEEK_IN_MILLIS;

				if (sameWeek) {
					// replace date with day of week
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
					result = simpleDateFormat.format(calendar.getTime());
				} else {
					// replace date with shorter format
					java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
					result = dateFormat.format(calendar.getTime());
				}
			}
		}

		return result;
	}

	/**
	 * Try to convert a date string to a calendar object. This function is capable of parsing
	 * "today", "yesterday", "tomorrow", "day of week" and a date string.
	 *
	 * @param dateAsString "today"/"yesterday"/"27.01.12"/...
	 * @param fallback the string representing today
	 * @return Calendar object now or according the event time, null if the string could not be parsed
	 */
	public static Calendar convertStringToDate(Context context, String dateAsString, String fallback) {

	    Calendar recordedAtCalendar = null;
	    Date recordedAtDate = null;

		if (Log.V) {
			Log.v(TAG, "convertStringToDate() - dateAsString: " + dateAsString);
		}

		Calendar fallbackCalendar = Calendar.getInstance();

		// shortcut, the string stands for today
		if (dateAsString.equals(fallback)) {
			// Today maps to the current instant, not midnight.
			recordedAtCalendar = fallbackCalendar;
		}
		else {
			String tomorrowString = null;
			String yesterdayString = null;

			// generate the tomorrow date, relative to today
			Calendar tomorrowDate = Calendar.getInstance();
			tomorrowDate.add(Calendar.DAY_OF_YEAR, 1);
			// The yesterday and tomorrow texts are built with the same call as in the
			// date-to-string methods, so strings produced there match here.
			tomorrowString = (String) DateUtils.getRelativeTimeSpanString(tomorrowDate.getTimeInMillis(), fallbackCalendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS);

			// generate the yesterday date, relative to today
			Calendar yesterdayDate = Calendar.getInstance();
			yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);
			yesterdayString = (String) DateUtils.getRelativeTimeSpanString(yesterdayDate.getTimeInMillis(), fallbackCalendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS);

			if (dateAsString.equals(tomorrowString)) {
				recordedAtCalendar = tomorrowDate;
			}
			else if (dateAsString.equals(yesterdayString)) {
				recordedAtCalendar = yesterdayDate;
			}
			else {
				// the date is neither today, tomorrow or yesterday, check if the date is somewhere in the current week
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
				try {
					// try to parse the date as week day (it doesn't expect future dates)
					recordedAtDate = simpleDateFormat.parse(dateAsString);
					Calendar temp = Calendar.getInstance();
					temp.setTime(recordedAtDate);

			    	recordedAtCalendar = Calendar.getInstance();
					// Only the weekday is taken from the parsed text. Year, week and time of day
					// stay those of now.
					recordedAtCalendar.set(Calendar.DAY_OF_WEEK, temp.get(Calendar.DAY_OF_WEEK));
				} catch (ParseException e) {
					// the date is not a week day, try to parse the date with the localized date format
					try {
						java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
						recordedAtDate = dateFormat.parse(dateAsString);
				    	recordedAtCalendar = Calendar.getInstance();
						recordedAtCalendar.setTime(recordedAtDate);
					} catch (ParseException e1) {
						if (Log.W) {
							Log.w("Could not parse date string: " + dateAsString, e1);
						}
						// Unparseable input gives null, so callers must check for it. dateAsString
						// itself must not be null.
						recordedAtCalendar = null;
					}
				}
			}
		}

		return recordedAtCalendar;
	}

	/**
	 * This function is used to convert a given calendar date to a readable representation
	 * combining a relative day description and the localized date.
	 *
	 * @param context Context to access the relative time span getter.
	 * @param yourDate Use a calendar representation to describe the given date.
	 * @param fallback Used as day description if the date is today.
	 * @return Pattern: {TIME_ANAPHORA} {DATE}
	 */
	public static String convertDateToStringLong(Context context, Calendar yourDate, String fallback) {
		if (Log.V) {
			Log.v(TAG, "convertDateToStringLong()");
		}

		String timeAnaphora = fallback;
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		if (!DateUtils.isToday(yourDate.getTimeInMillis())) {
			if (yourDate.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR) || yourDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
				// replace date with "yesterday" or "tomorrow"
				timeAnaphora = (String) DateUtils.getRelativeTimeSpanString(yourDate.getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), DateUtils.DAY_IN_MILLIS);
			} else {
				// replace date with day of week
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
				timeAnaphora = simpleDateFormat.format(yourDate.getTime());
			}
		}

		java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
		String date = dateFormat.format(yourDate.getTime());
		return context.getString(R.string.date_long, timeAnaphora, date);
	}

	/**
	 * Returns the time left in minutes if the estimated time is less than maxMinutes
	 * (rounded) ahead of nowInMillis, otherwise the absolute estimated time.
	 *
	 * @param context The Android context used for to get localized resources.
	 * @param maxMinutes In case the difference between the estimated time and nowInMillis is lower than this,
	 * 		                 the estimated time in minutes is displayed, otherwise the absolute time.
	 * @param estimateTimeInMillis The estimation timestamp which is used to calculate the difference to the current time.
	 * @param nowInMillis The current time.
	 *
	 * @return Either the absolute time on situations were the specified max minute distance is exceeded,
	 *         otherwise the left minutes
	 */
	public static String getTimeInCountdownRepresentation(Context context, int maxMinutes, long estimateTimeInMillis, long nowInMillis) {

	    String formattedTime = "";
		if (Log.V) {
			Log.v(TAG, "getTimeInCountdownRepresentation()");
		}

		long diffM = estimateTimeInMillis - nowInMillis;
		// For example, -29,000 ms rounds to 0 and shows the countdown ("due"), while -31,000 ms
		// rounds to -1 and shows the absolute time. maxMinutes is exclusive.
		long diffMin = Math.round(diffM / (1000.0 * MINUTE_IN_SECONDS));
		if (diffMin >= 0 && diffMin < maxMinutes) {
			// convert the difference time period to a readable format
			formattedTime = TimeConversionUtils.convertTimePeriodInMillisToStringShort(context, diffM);
		} else {
			formattedTime = TimeConversionUtils.convertTimeInMillisToString(context, estimateTimeInMillis);
		}

		return formattedTime;
	}

	/**
	 * Estimations at most half a minute in the past are still shown as countdown.
	 */
	private static final int ACCEPT_PAST_DURATION = -30 * 1000;

	/**
	 * This function is used to calculate the display string for the
	 * universal time.
	 *
	 * @param context The Android context used for to get localized resources.
	 * @param estTimeMillis The estimated time from UTC.
	 * @param schedTimeMillis The scheduled time from UTC.
	 * @param nowInMillis This universal time is used as base to decide on the
	 *                    desired representation.
	 *
	 * @return If there is no estimation or it lies more than half a minute in the past,
	 *         the later of estimated and scheduled time as absolute time. Otherwise the minutes left.
	 */
	public static String getTimeInLegacyRepresentation(Context context, long estTimeMillis, long schedTimeMillis, long nowInMillis) {

		if (Log.V) {
			Log.v(TAG, "getTimeInLegacyRepresentation()");
		}

		long diffInMillis = estTimeMillis - nowInMillis;
	    // An estimate of 0 means none. Estimates up to 30 s in the past still count and are shown
	    // as due, because -30,000 ms rounds to 0 minutes.
	    boolean validEstimation = estTimeMillis != 0 && diffInMillis >= ACCEPT_PAST_DURATION;
	    String formattedTime = null;
	    if (validEstimation) {
	        formattedTime = TimeConversionUtils.convertTimePeriodInMillisToStringShort(context, diffInMillis);
	    } else {
	        // Without an estimate, the later of the two values is the scheduled time whenever that
	        // is positive.
	        long fallBackTimeMillis = Math.max(estTimeMillis, schedTimeMillis);
	        formattedTime = TimeConversionUtils.convertTimeInMillisToString(context, fallBackTimeMillis);
	    }
	    return formattedTime;
	}

	/**
	 * Creates a Date instance of the provided week of year values.
	 *
	 * @param dayOfWeek Typically you will use Calendar.SUNDAY, Calendar.MONDAY, ...
	 * @return Date instance of the provided values.
	 */
	public static Date getDate(int year, int weekOfYear, int dayOfWeek, int hourOfDay, int minuteOfHour, int secondOfMinute) {
		if (Log.V) {
			Log.v(TAG, "getDate()");
		}
		// Milliseconds are not set and keep the value of now. Week numbering follows the default
		// locale.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minuteOfHour);
		calendar.set(Calendar.SECOND, secondOfMinute);
		return calendar.getTime();
	}

	/**
	 * Converting from UTC to SystemClock.uptimeMillis()
	 * Note: shift the real-time clock to the right offset.
	 *
	 * @param timeInMillis A timestamp relative to the Unix epoch, (midnight, January 1, 1970 UTC), in milliseconds.
	 * @return The same point in time on the SystemClock.uptimeMillis() time base.
	 */
	public static long convertTimeInMillisToUptimeMillis(final long timeInMillis) {
		if (Log.V) {
			Log.v(TAG, "convertTimeInMillisToUptimeMillis()");
		}

		long nowBaseTimeMillis = Calendar.getInstance().getTimeInMillis();
		long nowElapsedMillis = SystemClock.uptimeMillis();
		// The offset between wall clock and uptime is measured now and then applied to the target.
		// For example, a wall time of 1,000,000 and an uptime of 200 give a delta of 999,800, so
		// 1,005,000 maps to 5,200. Times before boot map to negative values.
		long deltaMillis = nowBaseTimeMillis - nowElapsedMillis;

		return timeInMillis - deltaMillis;
	}
}

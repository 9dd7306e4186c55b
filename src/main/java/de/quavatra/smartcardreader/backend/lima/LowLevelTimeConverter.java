package de.quavatra.smartcardreader.backend.lima;

import android.util.Log;

import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateLong;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateReverse;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeReal;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 
 * Converts all following time representations to the ISO 8601 representation:
 * 	- DateCompact -> days after 1997-01-01
 * 	- DateLong -> YYYYMMDD dates
 * 	- DateReverse -> days relative to 1997-01-01, xor 0x3FFF
 * 	- TimeCompact -> time in minutes from the start of day
 * 	- TimeReal -> time in seconds from 1997-01-01 00:00:00
 * 
 *
 */
public class LowLevelTimeConverter {
	
	/**
	 * These formatters use the default time zone and locale. They are lenient and hold mutable
	 * state, so out-of-range fields roll over, e.g. month 13 becomes January of the next year.
	 */
	private final SimpleDateFormat sdfIsoDate = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat sdfIsoTime = new SimpleDateFormat("HH:mm:ss");
	private final SimpleDateFormat sdfIsoDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * <p>
	 * Taking an input containing the number of days since the date 1997-01-01.
	 * 
	 * Sum the (int) value of the dateCompact with the day one (1997-01-01) and put it into the simpledate
	 * format to get an ISO8601 date.
	 * </p>
	 */
	public String
	dateCompactToIsoString(final DateCompact dateCompact) {
		int value = (int) dateCompact.getValue();
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current date and time, and the result
			// becomes an offset from today.
			calendar.setTime(sdfIsoDate.parse("1997-01-01"));
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Error parsing DateCompact");
		}
		// e.g. a value of 365 gives "1998-01-01", because 1997 has no leap day.
		calendar.add(Calendar.DATE, value);
		return sdfIsoDate.format(calendar.getTime());
	}
	
	/**
	 * <p>
	 * Taking an input of a long int of 4 bytes containing the date in the following format in
	 * the least four bytes:  (YYYYMMDD), converts its value to a hex value and put it into the
	 * simpledate format.
	 * </p>
	 */
	public String
	dateLongToIsoString(final DateLong dateLong) {
		// The hex digits are read as the decimal date digits. A value with fewer than 8 hex
		// digits, such as 0, falls back to the default date.
		String value = Integer.toHexString((int) dateLong.getValue());
		if (value.length() != 8)
			return "1997-01-01";
		String isoDate = value.substring(0, 4) + "-" +
				value.substring(4, 6) + "-" +
				value.substring(6, 8);
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdfIsoDate.parse(isoDate));
		}
		catch (Exception e) {
			// If parsing fails, the calendar still holds the current moment, so today's date is
			// returned.
			Log.e(this.getClass().getName(), "Error parsing DateLong");
		}
		return sdfIsoDate.format(calendar.getTime());
	}
	
	/**
	 * <p>
	 * Taking an input containing the reversed number of days of the date.
	 * 
	 * Xor the dateReverse value to 0x3FFF to get the number of days since 1997-01-01, sum this value
	 * with the day one (1997-01-01) and put it into the simpledate format to get an ISO8601 date.
	 * </p>
	 */
	public String
	dateReverseToIsoString(final DateReverse dateReverse) {
		// Only the low 14 bits are inverted, e.g. a raw value of 0x3FFF gives 0 days.
		int value = ((int) dateReverse.getValue()) ^ 0x3FFF;
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdfIsoDate.parse("1997-01-01"));
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Error parsing DateReverse");
		}
		calendar.add(Calendar.DATE, value);
		return sdfIsoDate.format(calendar.getTime());
	}
	
	/**
	 * <p>
	 * Taking an input containing the number of minutes elapsed from the start of the
	 * current day. Divides the time in minutes with 60 to get the hour and takes the modulo with 60 to
	 * get the minutes. After that put it into the simpledate format.
	 * </p>
	 */
	public String
	timeCompactToIsoString(final TimeCompact timeCompact) {
		// e.g. 605 gives "10:05:00". A negative value, or one of 6000 or more, makes a part empty,
		// and the current time of day is returned.
		int value = (int) timeCompact.getValue();
		String isoTime = makeTwoDigitStringFromInt(value/60) + ":" +
				makeTwoDigitStringFromInt(value%60) +
				":00";
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdfIsoTime.parse(isoTime));
		}
		catch (Exception f) {
			Log.e(this.getClass().getName(), "Error parsing TimeCompact");
		}
		// Only the time part is formatted, so the date that parsing sets has no effect.
		return sdfIsoTime.format(calendar.getTime());
	}
	
	/**
	 * <p>
	 *  Taking an input containing the number of seconds elapsed since the 01/01/1997 00:00:00.
	 *  
	 *  Put the base date String into a calendar and add the seconds to it. The return is just
	 *  the calendar as a ISO8601 Date.
	 * </p>
	 */
	public String
	timeRealToIsoString(final TimeReal timeReal) {
		// Values of 2^31 or more wrap negative in the int cast; e.g. 86400 gives
		// "1997-01-02T00:00:00".
		int value = (int) timeReal.getValue();
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdfIsoDateTime.parse("1997-01-01T00:00:00"));
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Error parsing TimeReal");
		}
		calendar.add(Calendar.SECOND, value);
		return sdfIsoDateTime.format(calendar.getTime());
	}

	private String
	makeTwoDigitStringFromInt(int value) {
		// The empty string makes the caller's parse fail instead of producing a wrong time.
		if (value < 0 || value > 99) {
			Log.e(this.getClass().getName(), "Number not a valid two-digit number");
			return "";
		}
		return (value < 10 ? "0" + String.valueOf(value) : String.valueOf(value));
	}
}

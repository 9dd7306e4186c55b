package de.quavatra.smartcardreader.cardinterpreter;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Parses the fixed ISO patterns below and reformats the result in the device's default locale
 * style. SimpleDateFormat keeps state while parsing, so one instance must not be used from several
 * threads at once.
 */
public class HighLevelTimeConverter {

	private final SimpleDateFormat sdfIsoDate;
	private final SimpleDateFormat sdfIsoTime;
	private final SimpleDateFormat sdfIsoDateTime;
	
	
	public HighLevelTimeConverter(){
		this.sdfIsoDate = new SimpleDateFormat("yyyy-MM-dd");
		this.sdfIsoTime = new SimpleDateFormat("HH:mm:ss");
		this.sdfIsoDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	
	public String formatIsoDate(String isoDate){
		Calendar cal = Calendar.getInstance();
		String result;
		try {
			cal.setTime(sdfIsoDate.parse(isoDate));
			result = SimpleDateFormat.getDateInstance().format(cal.getTime());
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "Error parsing date " + isoDate);
			e.printStackTrace();
			// Parse failures give null here, while addDate and addDateTime give an empty string;
			// callers must handle both.
			result = null;
		}
		return result;
	}
	
	public String formatIsoTime(String isoTime){
		Calendar cal = Calendar.getInstance();
		String result;
		try {
			cal.setTime(sdfIsoTime.parse(isoTime));
			result = SimpleDateFormat.getTimeInstance().format(cal.getTime());
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "Error parsing time " + isoTime);
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public String formatIsoDateTime(String isoDateTime){
		Calendar cal = Calendar.getInstance();
		String result;
		try {
			cal.setTime(sdfIsoDateTime.parse(isoDateTime));
			result = SimpleDateFormat.getDateTimeInstance().format(cal.getTime());
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "Error parsing datetime " + isoDateTime);
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	
	/**
	 * 
	 * @param isoDateTime1
	 * @param isoDateTime2
	 * @return	1, if date1 comes after date2
	 * 			-1, if date1 comes before date2
	 * 			0, if date1 equals date2
	 * 			-2, if an error occurs
	 */
	public int compareDates(String isoDateTime1, String isoDateTime2){
		// Stays -2 when either string fails to parse.
		int result = -2;
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		try {
			cal1.setTime(sdfIsoDateTime.parse(isoDateTime1));
			cal2.setTime(sdfIsoDateTime.parse(isoDateTime2));
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "Error parsing datetimes " + isoDateTime1 + " " + isoDateTime2);
			e.printStackTrace();
			return result;
		}
		if(cal1.after(cal2)){
			result = 1;
		}
		else if(cal1.before(cal2)){
			result = -1;
		}
		else if(cal1.equals(cal2)){
			result = 0;
		}
		return result;
	}
	
	/**
	 * Adds the given time duration to the given date and outputs the new date with time in "nicer" format.
	 * @param isoDateTimeBase		string with date and time
	 * @param durationComponentsArray	Component array with entries >= 0, e.g. {1,2,0,4}
	 * @return	String containing nicely formatted output,
	 * 			or "" in case of error
	 */
	public String addDateTime(String isoDateTimeBase, int[] durationComponentsArray){
		Calendar cal1 = Calendar.getInstance();
		try {
			cal1.setTime(sdfIsoDateTime.parse(isoDateTimeBase));
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "Error parsing datetimes " + isoDateTimeBase);
			e.printStackTrace();
			return "";
		}
		// addTime changes cal1 in place and returns it.
		Calendar calResult = addTime(cal1, durationComponentsArray);
		return SimpleDateFormat.getDateTimeInstance().format(calResult.getTime());
	}
	
	/**
	 * Adds the given time duration to the given date and outputs the new date in "nicer" format.
	 * @param isoDateTimeBase		string with date
	 * @param durationComponentsArray	Component array with entries >= 0, e.g. {1,2,0,4}
	 * @return	String containing nicely formatted output,
	 * 			or "" in case of error
	 */
	public String addDate(String isoDateTimeBase, int[] durationComponentsArray){
		Calendar cal1 = Calendar.getInstance();
		try {
			cal1.setTime(sdfIsoDate.parse(isoDateTimeBase));
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "Error parsing datetimes " + isoDateTimeBase);
			e.printStackTrace();
			return "";
		}
		Calendar calResult = addTime(cal1, durationComponentsArray);
		return SimpleDateFormat.getDateInstance().format(calResult.getTime());
	}
	
	
	private Calendar addTime(Calendar cal, int[] durationComponentsArray){
		// Order matters only when several entries are set: days and weeks come first, then months.
		// Starting from Jan 30 in a non-leap year, adding one day and then one month gives Feb 28.
		// Adding the month first and then the day would give Mar 1.
		cal.add(Calendar.DAY_OF_MONTH, durationComponentsArray[2] + durationComponentsArray[1]*7); 		//add days and weeks
		cal.add(Calendar.MONTH, durationComponentsArray[0]); 									//add months
		// Three units, as produced for a one-day duration code, add 90 minutes.
		cal.add(Calendar.MINUTE, durationComponentsArray[3] * 30); //add minutes, one unit stands for 30 minutes
		return cal;
	}
}

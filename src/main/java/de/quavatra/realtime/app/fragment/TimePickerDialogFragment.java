/*
 * Shows a TimePicker inside an AlertDialog and reports the chosen hour and minute through the
 * OnTimeSetListener given to setCallBack. setTime presets the picker and takes effect when
 * onCreateDialog builds the view. onSaveInstanceState stores the picker's current values, and
 * onCreateDialog restores them, so the selection survives recreation. getTime reads the picker
 * directly and returns a Calendar for today with that hour and minute.
 */
package de.quavatra.realtime.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment {
 
  /*
   * Constants
   */
  private static final String TAG = TimePickerDialogFragment.class.getName();
  /**
   * Bundle keys under which onSaveInstanceState stores the selection and onCreateDialog reads it
   * back.
   */
  private static final String KEY_HOUR = "hourOfDay";
  private static final String KEY_MINUTE = "minute";
 
  /*
   * Fields
   */
  private TimePickerDialog.OnTimeSetListener onTimeSet;
  private TimePicker timePicker;
  private int hourOfDay;
  private int minute;
 
  /**
   * Set callback
   */
  public void setCallBack(TimePickerDialog.OnTimeSetListener listener) {
    if (Log.V) {
      Log.v(TAG, "setCallBack()");
    }
 
    onTimeSet = listener;
  }
 
  @Override
  public Dialog onCreateDialog(Bundle savedInstance) {
    if (Log.D) {
      Log.d(TAG, "onCreateDialog()");
    }
 
    // On first creation there is no saved state, so the values from setTime are used. When a key
    // is missing, the current field value is the fallback.
    if (savedInstance != null) {
      hourOfDay = savedInstance.getInt(KEY_HOUR, hourOfDay);
      minute = savedInstance.getInt(KEY_MINUTE, minute);
    }
    timePicker = new TimePicker(getActivity());
    // Follows the device's 12 or 24 hour setting for display only; the values passed in and read
    // out are always 24-hour.
    timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
    timePicker.setCurrentHour(hourOfDay);
    timePicker.setCurrentMinute(minute);
 
    DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
 
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (Log.D) {
          Log.d("Picker", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
        }
        // The callback is not kept across recreation; without one the selection is not reported.
        if (onTimeSet != null) {
          onTimeSet.onTimeSet (timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
      }
    };
 
    return new AlertDialog.Builder(getActivity())
    .setTitle(R.string.time_picker_dialog_title)
    .setPositiveButton(android.R.string.ok, confirm)
    .setNegativeButton(android.R.string.cancel, null)
    .setView(timePicker)
    .create();
 
  }
 
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Reads the live picker values so that an unconfirmed selection is also kept. Without a
    // picker, the last values from setTime or the restore are saved.
    if (timePicker != null) {
      hourOfDay = timePicker.getCurrentHour();
      minute = timePicker.getCurrentMinute();
    }
    outState.putInt(KEY_HOUR, hourOfDay);
    outState.putInt(KEY_MINUTE, minute);
  }
 
  /**
   * Set Time
   * 
   * @param hour - the hour which is to be set in 24h-format
   * @param minute - the minute which is to be set 
   */
  public void setTime(int hour, int minute) {
    if (Log.V) {
      Log.v(TAG, "setTime() - hour: " + hour + ", minute: " + minute);
    }
 
    this.hourOfDay = hour;
    this.minute = minute;
  }
 
  /**
   * Returns set Time
   * 
   * @return the set Time as Calendar
   */
  public Calendar getTime() {
    if (Log.V) {
      Log.v(TAG, "getTime()");
    }
 
    // Starts from the current date and time, so only the hour and minute change; the date, seconds
    // and milliseconds come from the moment of the call.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
    c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
    return c;
  }
}

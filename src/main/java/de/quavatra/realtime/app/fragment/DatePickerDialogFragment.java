/*
 * Shows a date picker inside an alert dialog with OK and Cancel buttons and reports the chosen
 * date to a listener. The caller sets the listener with setCallBack and the starting date with
 * setDate before the dialog is created. onCreateDialog builds a DatePickerDialog from those values
 * only to reuse its DatePicker widget as the AlertDialog's content. Pressing OK reads year, month
 * and day from that widget and passes them to the listener, while Cancel has no handler. getDate
 * reads the same widget, so it needs onCreateDialog to have run first.
 */
package de.quavatra.realtime.app.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

    private static final String TAG = DatePickerDialogFragment.class.getName();

    /**
     * These hold the starting date, stored by setDate and read in onCreateDialog. The month is
     * zero-based as in Calendar, so 0 means January. All three stay 0 if setDate is never called.
     */
    private int year;
    private int month;
    private int day;

    /**
     * This listener is handed to the DatePickerDialog and is also called directly from the OK
     * handler.
     */
    DatePickerDialog.OnDateSetListener onDateSetListener;

    private DatePickerDialog picker;

    public void setCallBack(DatePickerDialog.OnDateSetListener onDateSetListener) {
        if (Log.V) {
            Log.v(TAG, "setCallBack()");
        }
        this.onDateSetListener = onDateSetListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Log.D) {
            Log.d(TAG, "onCreateDialog()");
        }
        ContextWrapper wrapper = getActivity();
        if (isBrokenSamsungDevice()) {
            // on some Samsung Lollipop devices a style issue makes this dialog look rather broken.
            wrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        // Only this dialog's DatePicker widget is shown, inside the AlertDialog built below. The
        // date therefore reaches the listener through the OK handler.
        picker = new DatePickerDialog(wrapper, onDateSetListener, year, month, day);

        DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Log.D) {
                    Log.d(TAG, "positiveButton.onClick()");
                }
                // These locals shadow the fields, so the chosen date comes from the widget and the
                // fields keep the starting date.
                int year = picker.getDatePicker().getYear();
                int month = picker.getDatePicker().getMonth();
                int day = picker.getDatePicker().getDayOfMonth();
                // The callback is not kept across recreation; without one the selection is not reported.
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(picker.getDatePicker(), year, month, day);
                }
            }
        };
        picker.setTitle(R.string.date_picker_dialog_title);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.date_picker_dialog_title)
                .setPositiveButton(android.R.string.ok, positiveButton)
                .setNegativeButton(android.R.string.cancel, null)
                .setView(picker.getDatePicker())
                .create();
    }

    /**
     * Returns true only for a Samsung device on API 21 or 22 (LOLLIPOP or LOLLIPOP_MR1). For
     * example, a Samsung device on API 23 returns false.
     */
    private boolean isBrokenSamsungDevice() {
        if (Log.D) Log.d(TAG, "isBrokenSamsungDevice()");
        boolean samsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        boolean broken = isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1);
        return samsung && broken;
    }

    /**
     * Both bounds are inclusive: with min 21 and max 22, SDK levels 21 and 22 pass and 20 or 23
     * fail.
     */
    private boolean isBetweenAndroidVersions(int min, int max) {
        if (Log.V) Log.v(TAG, "isBetweenAndroidVersions()");
        return min <= Build.VERSION.SDK_INT
                && Build.VERSION.SDK_INT <= max;
    }

    /**
     * Starts from the current date and time and overwrites only year, month and day. Hour, minute
     * and second therefore stay at the moment of the call.
     */
    public Calendar getDate() {
        if (Log.V) {
            Log.v(TAG, "getDate()");
        }
        Calendar date = Calendar.getInstance();
        if (picker.getDatePicker() != null) {
            date.set(Calendar.YEAR, picker.getDatePicker().getYear());
            date.set(Calendar.MONTH, picker.getDatePicker().getMonth());
            date.set(Calendar.DAY_OF_MONTH, picker.getDatePicker().getDayOfMonth());
        }
        return date;
    }

    /**
     * Calendar's MONTH is zero-based, which matches what the DatePickerDialog constructor expects,
     * so no adjustment is made.
     */
    public void setDate(Calendar date) {
        if (Log.V) Log.v(TAG, "setDate() -  date: " + date.toString());
        setDate(
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Only stores the values, so it affects the picker only when called before onCreateDialog
     * builds it.
     */
    public void setDate(int year, int month, int day) {
        if (Log.V) {
            Log.v(TAG, "setDate() -  year: " + year
                    + ", month: " + month
                    + ", day: " + day);
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

}

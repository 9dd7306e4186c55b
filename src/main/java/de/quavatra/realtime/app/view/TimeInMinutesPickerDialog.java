/*
 * A dialog preference for choosing a number of minutes from one to ten, starting from the
 * configured transfer warning time. While the dialog is open, a label switches between the
 * singular and plural unit. Digits typed into the picker's text field are pushed into the picker.
 * On positive close the chosen minutes go to the listener registered through setListener.
 */
package de.quavatra.realtime.app.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class TimeInMinutesPickerDialog extends DialogPreference {

	/**
	 * This must be set through setListener before the dialog is confirmed, because onDialogClosed
	 * calls it directly.
	 */
	private OnWarningTimeChangedListener listener;

	private NumberPicker numberPicker = null;
	private TextView timeEntityTextView;
	
	public TimeInMinutesPickerDialog(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		 setDialogLayoutResource(R.layout.number_picker_dialog);
         setPositiveButtonText(R.string.ok);
         setNegativeButtonText(R.string.cancel);
	}

	public void setListener(OnWarningTimeChangedListener listener) {
		this.listener = listener;
	}

	public TimeInMinutesPickerDialog(Context context) {
		this(context, null);
	}

	public TimeInMinutesPickerDialog(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A depth-first search that returns the first EditText nested in the view group, or null.
	 */
	private EditText findInput(ViewGroup np) {

        int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = np.getChildAt(i);
            if (child instanceof ViewGroup) {
            	EditText found = findInput((ViewGroup)child);
            	if (found != null) {
            		return found;
            	}
            } else if (child instanceof EditText) {
            	return (EditText)child;
            }
        }
        return null;
    }
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		timeEntityTextView = (TextView) view.findViewById(R.id.entityText);
		
		numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
		// The range is fixed at one to ten minutes, whatever the configured value is.
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(10);
		// The configured seconds become whole minutes by integer division: 300 s gives 5 and 90 s
		// gives 1.
		numberPicker.setValue(Configuration.getConfiguration()
				.getNavigation().getTransferAdvanceWarningTimeInS() / 60);
		
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				setTimeEntityTextView(newVal);
			}
		});
		
		
		(findInput(numberPicker)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is skipped because parsing it would throw; typed values below the
				// minimum, such as 0, leave the picker unchanged.
				if (s.toString().length() != 0) {
					Integer value = Integer.parseInt(s.toString());
					if (value >= numberPicker.getMinValue()) {				
						numberPicker.setValue(value);		
					}
				}
			}
		});
		
		// The change listener fires only when the value changes, so the label is set once here for
		// the initial value.
		setTimeEntityTextView(numberPicker.getValue());
		
	}

	private void setTimeEntityTextView(int minutes) {
		// Exactly one minute takes the singular string; every other count, such as 5, takes the
		// plural.
		if (minutes == 1) {
			timeEntityTextView.setText(R.string.time_period_minute);
		} else {
			timeEntityTextView.setText(R.string.time_period_minutes);
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// The picker's value is reported in minutes only when the dialog is confirmed.
			listener.onWarningTimeChanged(numberPicker.getValue());
		}
	}

	/**
	 * Receives the confirmed warning time in whole minutes.
	 */
	public interface OnWarningTimeChangedListener {
		void onWarningTimeChanged(int numberOfMinutes);
	}

}

/*
 * A dialog preference that lets the user pick an integer on a NumberPicker, with a label built
 * from a plural string resource. Callers set the bounds, the value and the plural id before the
 * dialog opens. Binding configures the picker, refreshes the label on every scroll and stops the
 * picker's text field from raising the keyboard. Confirming with the positive button stores the
 * value, rebuilds the label, persists the value and notifies the change listener.
 */
package de.quavatra.realtime.app.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.quavatra.realtime.app.R;

/**
 * NumberPicker dialog preference
 */
public class NumberPickerPreference extends DialogPreference {

    private int minValue;
    private int maxValue;
    /**
     * An Integer is used so that an unset value stays null; in that case onBindDialogView leaves
     * the picker's own value in place.
     */
    private Integer value;

    private TextView numberPickerTextView;
    private NumberPicker numberPicker = null;
    private int pickerTextPluralId;

    private String text = "";

    /**
     * The stored value is unboxed for the quantity lookup, so setValue must be called first; the
     * plural id is kept for later label refreshes.
     */
    public void setText(int pickerTextPluralId) {
        this.text = getContext().getResources()
                .getQuantityString(pickerTextPluralId, this.value);
        this.pickerTextPluralId = pickerTextPluralId;
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both the picker and its label come from this layout, and they are looked up again each
        // time the dialog is bound.
        setDialogLayoutResource(R.layout.number_picker_dialog);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
    }

    public void setMinValue(int minValue){
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue){
        this.maxValue = maxValue;
    }

    public void setValue(Integer value){
        this.value = value;
    }

    public Integer getValue(){
        return this.value;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        numberPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
        this.numberPickerTextView = (TextView) v.findViewById(R.id.entityText);
        numberPickerTextView.setText(this.text);
        // The bounds come from setMinValue and setMaxValue and stay 0 if those were never called.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        if( this.value != null ){
            numberPicker.setValue(this.value);
        }

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The text is built from the new picker value; onClick updates the stored value
                // only when the dialog is confirmed.
                numberPickerTextView.setText(getContext().getResources()
                        .getQuantityString(pickerTextPluralId, newVal));
            }
        });

        /**
         * Prevent soft keyboard popup!
         */
        EditText editText = findInput(numberPicker);
        // The picker's inner EditText loses its cursor and focus, so tapping the number does not
        // raise the soft keyboard; findInput must find one, since its result is used directly.
        editText.setCursorVisible(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
    }

    /**
     * A depth-first search through nested view groups that returns the first EditText, or null
     * when there is none.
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
            }
            else if (child instanceof EditText) {
                return (EditText)child;
            }
        }
        return null;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult){
            // The picker's current value is persisted only when the dialog closed through the
            // positive button.
            this.persistInt(this.numberPicker.getValue());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if(which==DialogInterface.BUTTON_POSITIVE) {
            // The value is updated before setText, so the label's plural form matches the
            // confirmed number; it is then persisted and the change listener is notified.
            this.value = this.numberPicker.getValue();
            setText(pickerTextPluralId);
            this.persistInt(this.value);
            this.callChangeListener(this.value);
        }
    }

}

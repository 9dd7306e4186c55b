package de.quavatra.realtime.app.autocomplete;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.LocationIconFactory;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.MyLocation;
import de.quavatra.realtime.app.util.Log;

/**
 * Location input field showing a location icon on the left and a clear button on the right. It
 * handles its own touch and key events.
 */
public class LocationAutoCompleteTextView extends AutoCompleteTextView
        implements View.OnKeyListener, View.OnTouchListener {

    private static final String TAG = LocationAutoCompleteTextView.class
            .getSimpleName();

    /**
     * Right-hand drawable. The touch hit-test in onTouch uses its intrinsic width. setActionIcon
     * swaps it for a transparent drawable while the text is empty.
     */
    private Drawable closeImage = getResources().getDrawable(
            R.drawable.ic_clear);

    private boolean isStartLocation;

    /**
     * Set by setLocation. Read when the "select from map" entry is chosen and when the icon for
     * free text is chosen.
     */
    public Location lastSelectedLocation;

    private Context context;

    public LocationAutoCompleteTextView(Context context) {
        super(context);
        initializeTextView(context);
    }

    public LocationAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeTextView(context);
    }

    /**
     * Do the common initialize of a LocationAutoCompleteTextView, called by all
     * specific constructors.
     *
     * @param context
     *            The Android context.
     */
    private void initializeTextView(Context context) {
        if (Log.D) Log.d(TAG, "initializeTextView()");

        this.context = context;
        this.setOnTouchListener(this);
        this.setOnKeyListener(this);
        // Together with enoughToFilter() returning true, this lets the drop-down open for an empty
        // field.
        this.setThreshold(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (Log.D) Log.d(TAG, "onTouch()");

        boolean consumed = false;

        // Is there any text (clear button)?
        boolean hasText = !getText().toString().isEmpty();

        // A touch counts as a clear-button tap only when there is text and x falls in the right
        // padding plus the icon width. For example, width 400, right padding 10 and icon 48 give x
        // > 342.
        boolean wasOnRightDrawable = hasText
                && (event.getX() > getWidth() - getPaddingRight()
                - closeImage.getIntrinsicWidth());

        // Action for clear button
        if (wasOnRightDrawable) {
            // Clear current text
            setText("");
            // Returning false lets the view's own touch handling still run, such as focus and
            // cursor placement.
            consumed = false;
            // Set location icon
            setActionIcon(getIcon());
        } else {
            // Start auto completion search
            this.getFilter().filter(this.getText().toString());
            // Show all possible selections
            showDropDown();
        }
        return consumed;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (Log.V) Log.v(TAG, "onKey()");

        boolean handled = false;

        boolean isPressDown = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
        // Only the down event of Enter is consumed. The up event and all other keys fall through
        // to default handling.
        if (isPressDown && isEnter) {
            // Automatically dismiss the insufficient drop down
            dismissDropDown();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean enoughToFilter() {
        // Filtering always runs, even for empty text, so touching an empty field lists all
        // suggestions.
        return true;
    }

    public void setActionIcon(Drawable locationIcon) {
        if (Log.V) Log.v(TAG, "setActionIcon()");

        if (getText().toString().isEmpty()) {
            closeImage = new ColorDrawable(0);
        } else {
            closeImage = getResources().getDrawable(R.drawable.ic_clear);
        }

        this.setCompoundDrawablesWithIntrinsicBounds(locationIcon, null,
                closeImage, null);
    }

    /**
     * Index 0 is the left compound drawable. It is null if none has been set.
     */
    public Drawable getIcon() {
        return this.getCompoundDrawables()[0];
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
    }

    /**
     * Gives the text written into the field when a drop-down item is picked. It is null for
     * unknown item types, and for "select from map" before any location has been set.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (Log.V) Log.v(TAG, "convertSelectionToString()");

        String location = null;

        if (selectedItem instanceof MyLocation) {

            // Set current location
            location = context.getString(R.string.current_location);

        } else if (selectedItem instanceof Location) {

            // Set location manually
            location = ((Location) selectedItem).getDescription();

        } else if (selectedItem instanceof String
                && selectedItem.equals(context
                .getString(R.string.select_from_map))) {

            // Set the last selected location
            if (lastSelectedLocation != null) {
                location = lastSelectedLocation.getDescription();
            }
        }

        return location;
    }

    /**
     * Set the location Icon which is shown in front of the auto completion text
     * views clear button.
     */
    public void determineAndSetLocationIcon() {
        if (Log.V) Log.v(TAG, "determineAndSetLocationIcon()");

        Drawable image = null;

        if (getText().toString().isEmpty()) {

            if (isStartLocation) {
                // Start location image
                image = getResources().getDrawable(
                        R.drawable.select_start_text_view);
            } else {
                // Destination location image
                image = getResources().getDrawable(R.drawable.select_destination_text_view);
            }

        } else if (getText()
                .toString()
                .equals(getResources().getString(R.string.current_location))) {

            // Current location image
            image = getResources().getDrawable(R.drawable.locate_text_view);

        } else {
            // Image of the last selected location
            image = LocationIconFactory.getIconDrawableForLocation(
                    lastSelectedLocation, getContext());
        }

        setActionIcon(image);
    }

    /**
     * Set the location which is shown as auto completion text view text.
     *
     * @param location
     *            The location to show.
     */
    public void setLocation(Location location) {
        if (Log.V) Log.v(TAG, "setLocation()");

        // Null is stored as well, but it leaves the shown text unchanged.
        this.lastSelectedLocation = location;

        // Set the location description as text
        if (lastSelectedLocation != null) {
            // MyLocation is tested first so it shows the localized current-location label instead
            // of a description.
            if (lastSelectedLocation instanceof MyLocation) {
                // Display current location
                setText(context.getString(R.string.current_location));
            } else {
                setText(lastSelectedLocation.getDescription());
            }
        }
    }

    /**
     * Indicate whether the auto completion text view represents the start
     * location.
     *
     * @param isStartLocation
     *            True if this view holds the start location.
     */
    public void setStartLocation(boolean isStartLocation) {
        if (Log.V) Log.v(TAG, "setStartLocation()");

        this.isStartLocation = isStartLocation;
    }
}

package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

/**
 * Applies the app's theme colors to colorable elements of the {@link AlertDialog} that was built
 * using this builder class.
 * The dialog created by {@link AlertDialog.Builder} is themed by coloring elements with the fitting
 * resources from {@link R.color}.
 * To color the views within the {@link AlertDialog}, the rather inelegant approach of
 * walking through the items of the View hierarchy is used. This is needed in order to be able to
 * color the title text and the title divider.
 * Additionally, the background of the buttons is replaced by a branded selectable background drawable.
 * If the view hierarchy does not match the expected layout, the dialog is left unthemed.
 */
public class IvuColorsAlertDialogBuilder extends AlertDialog.Builder {

    /** Debugging tag.*/
    private static final String TAG = IvuColorsAlertDialogBuilder.class.getName();

    /**
     * Creates the builder.
     * @param context the Context
     * @see AlertDialog.Builder#AlertDialog.Builder(Context)
     */
    public IvuColorsAlertDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Creates the builder with the given theme.
     * @param context the Context
     * @param themeResId the resource id of the theme to apply to this dialog
     * @see AlertDialog.Builder#AlertDialog.Builder(Context, int)
     */
    public IvuColorsAlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Calls super class' create method, then applies the theme, and finally returns the result of
     * super class' create method after the receiver branding to the AlertDialog.
     * @return the created dialog
     * @see AlertDialog.Builder#create()
     */
    @Override
    public AlertDialog create() {
        // Creating a dialog through this builder briefly shows and hides it. The caller still has
        // to call show() on the result.
        return themeDialog(super.create());
    }

    /**
     * Runs through the child view hierarchy of all components of the dialog that are needed/nice
     * to be themed, and applies the desired primary brand colors/theme to it.
     * @param dialog the AlertDialog to receiver brand using the given primary brand color.
     * @return the modified dialog
     */
    private AlertDialog themeDialog(AlertDialog dialog) {
        if(Log.D) Log.d(TAG, "themeDialog()");
        // showing the dialog is necessary,
        // as before this the needed layouts are not yet findable in the view hierarchy
        dialog.show();

        // try theming the dialogs view hierarchy, catching exceptions so that we do not crash if
        // the view hierarchy differs from the expected one
        try {
            // Hard-coded path decor view > FrameLayout > FrameLayout > LinearLayout. Any other
            // platform layout throws a ClassCastException or NullPointerException, which the catch
            // below swallows.
            LinearLayout dialogLayout = (LinearLayout) ((FrameLayout) ((FrameLayout) ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0)).getChildAt(0)).getChildAt(0);
            LinearLayout titledLayout = (LinearLayout)dialogLayout.getChildAt(0);

            // Inside the title panel, child 2 is the divider and child 1 the title container; the
            // title text is child 1 of that container.
            View titleDivider = titledLayout.getChildAt(2);
            LinearLayout titleContainer = (LinearLayout)titledLayout.getChildAt(1);
            TextView titleTextView = (TextView) titleContainer.getChildAt(1);

            // Colors are resolved through the builder's context on every create().
            titleTextView.setTextColor(getContext().getResources().getColor(R.color.black));
            titleDivider.setBackgroundColor(getContext().getResources().getColor(R.color.primary_branding_color));

            // the buttons are wrapped in the first child of the button panel
            LinearLayout buttonPanelContainer = (LinearLayout) ((LinearLayout) dialogLayout.getChildAt(3)).getChildAt(0);
            // now we need to add our own background to the buttons
            for (int i = 0; i < 3; ++i) {
                // Expects exactly three buttons. A missing child gives null and throws, so the
                // earlier buttons keep their new background.
                Button b = (Button) buttonPanelContainer.getChildAt(i);
                b.setBackgroundResource(R.drawable.selectable_background_actionbarbranding);
            }
        } catch (Exception e) {
            // Any exception ends theming midway; whatever was already colored stays, and the
            // dialog is still returned.
            if(Log.E) Log.e(TAG, "themeDialog() - Could not receiver-brand dialog with theme colors.", e);
        }

        // finally, hide the dialog again as if nothing had happened,
        // since the actual display will be done by calling AlertDialog#show().
        dialog.hide();
        // The dialog returned here is hidden, not dismissed.
        return dialog;
    }
}

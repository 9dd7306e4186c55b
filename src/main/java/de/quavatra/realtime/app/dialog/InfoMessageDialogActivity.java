package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

/**
 * Activity that shows a dialog with a specific content string. This is a convenience class, for when an informative
 * dialog shall be displayed and the content is already available before starting the dialog activity.
 */
public class InfoMessageDialogActivity extends BaseDialogActivity {

    /** Debugging tag.*/
    private static final String TAG = InfoMessageDialogActivity.class.getName();

    /** Key for the intent extras, where the actual dialog's title is stored. */
    public static final String DIALOG_TITLE_KEY = TAG + ".DIALOG_TITLE_KEY";

    /** Key for the intent extras, where the actual dialog's content is stored. */
    public static final String DIALOG_CONTENT_KEY = TAG + ".DIALOG_CONTENT_KEY";

    /** The dialogs title string.*/
    private String title;

    /** The dialogs content string.*/
    private String content;

    /**
     * Creates a {@link Bundle} that can be used as the extras of the {@link Intent} to start this activity.
     * @param title - the title of the dialog.
     * @param content - the content for the dialog.
     * @return the created extras.
     */
    public static Bundle newIntentExtras(String title, String content) {
        if(Log.D) Log.d(TAG, "newIntentExtras()");
        // Capacity 2 matches the title and content entries.
        Bundle extras = new Bundle(2);
        extras.putString(DIALOG_TITLE_KEY, title);
        extras.putString(DIALOG_CONTENT_KEY ,content);
        return extras;
    }

    @Override
    protected void displayAlert() {

        // The theme wrapper applies the app's dialog style instead of the activity theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.IvuDialogTheme));
        builder.setTitle(title);
        // Not cancelable, so the back key does not close it. The single button is the normal way
        // out, and it finishes the activity.
        builder.setMessage(content)
                .setCancelable(false)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               if(Log.D) Log.d(TAG, "positiveButton.onClick()");
                               finish();
                           }
                       });

        AlertDialog dialog = builder.create();
        // A programmatic cancel still finishes the activity, so no path leaves the empty host
        // open.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void readExtras(Bundle extras) {
        if(Log.D) Log.d(TAG, "readExtras()");
        // Missing keys give null strings, which are passed straight to the builder.
        title = extras.getString(DIALOG_TITLE_KEY);
        content = extras.getString(DIALOG_CONTENT_KEY);
    }
}

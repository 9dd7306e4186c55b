package de.quavatra.realtime.app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;

/**
 * An {@link Activity} that displays a dialog which informs the user about invalid data received from the server.
 * If the positive button is choosen, the problem is reported via the {@link ErrorReporter}, including the
 * erroneous Json data.
 *
 */
public class InvalidServerDataDialogActivity extends BaseDialogActivity {

    /** Debugging tag.*/
    @SuppressWarnings("all")
    private static final String TAG = InvalidServerDataDialogActivity.class.getName();

    /**
     * The key is private, so newIntentExtras is the only way callers can supply the response.
     */
    private static final String LAST_RESPONSE_KEY = InfoMessageDialogActivity.class.getName() + ".LAST_RESPONSE_KEY";

    /* the saved response of the server */
    private String lastResponse;

    /* listener for the positive button on the dialog */
    private final DialogInterface.OnClickListener positiveOnClickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(Log.D) Log.d(TAG, "positiveButton.onClick()");
                    // report the erroneous response
                    ErrorReporter errorReporter = new ErrorReporter(InvalidServerDataDialogActivity.this);
                    // Only this button reports. The raw response is appended to the message text;
                    // a null response becomes the literal "null" through string concatenation.
                    errorReporter.reportError(null, "Error in parsed Json: \n " + lastResponse, null);
                    finish();
                }
            };

    /* listener for the negative button on the dialog */
    private final DialogInterface.OnClickListener negativeOnClickListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(Log.D) Log.d(TAG, "negativeButton.onClick()");
                    // close dialog
                    finish();
                }
            };

    /**
     * Creates a {@link Bundle} that can be used as the extras of the {@link Intent}
     * to start this activity.
     * @param lastResponse the server's response.
     * @return the created extras.
     */
    public static Bundle newIntentExtras(String lastResponse) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");
        // Capacity 1 matches the single response entry.
        Bundle extras = new Bundle(1);
        extras.putString(LAST_RESPONSE_KEY, lastResponse);
        return extras;
    }

    @Override
    protected void readExtras(Bundle extras) {
        if (Log.D) Log.d(TAG, "readExtras()");
        lastResponse = extras.getString(LAST_RESPONSE_KEY);
    }

    @Override
    protected void displayAlert() {
        if (Log.D) Log.d(TAG, "displayAlertDialog()");
        // get the texts for the message dialog
        String title = getString(R.string.invalid_server_data_title);
        // Title and message come from resources. The server response is never shown, only included
        // in the report.
        String message = getString(R.string.invalid_server_data_message);
        // create and show dialog
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.IvuDialogTheme))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, positiveOnClickListener)
                .setNegativeButton(R.string.dismiss, negativeOnClickListener)
                .create();
        // The dialog is cancelable, so the back key ends the activity without sending a report,
        // the same as the negative button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}

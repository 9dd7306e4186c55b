package de.quavatra.realtime.app.dialog;

import android.app.Activity;
import android.os.Bundle;

import de.quavatra.realtime.app.util.Log;

/**
 * An abstract base class for all dialogue activities.
 *
 */
public abstract class BaseDialogActivity extends Activity {
    /** Debugging tag.*/
    private static final String TAG = BaseDialogActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.D) Log.d(TAG, "onCreate()");
        // Checks the intent of this activity for extras. To be implemented by concrete subclasses.
        readExtras(getIntent().getExtras());
        // readExtras runs before displayAlert so the dialog can be built from the fields set
        // there. Subclasses read the bundle without a null check, so every start intent must carry
        // extras.
        displayAlert();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // workaround: make the activity visible while its dialog is shown
        setVisible(true);
    }

    /**
     * Read extras contained in provided bundle.
     * @param extras - the extras to read.
     */
    protected abstract void readExtras(Bundle extras);


    /**
     * Displays the alert.
     */
    protected abstract void displayAlert();
}

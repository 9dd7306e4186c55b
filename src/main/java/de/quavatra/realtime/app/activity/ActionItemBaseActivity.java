package de.quavatra.realtime.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Feedback;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * This is the base class for all activities which should show the little
 * 'MoreOptions'-button in the top-right corner of the screen.
 * It shows buttons for the settings, the feedback and the about functionality.
 */
public abstract class ActionItemBaseActivity extends BaseActivity {

    private static final String TAG = ActionItemBaseActivity.class.getName();

    /**
     * Subclasses can match this code in onActivityResult to tell when the settings screen returns.
     */
    protected static final int SETTINGS_ACTIVITY_REQUEST_CODE = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts in to the error report menu item; BaseActivity still shows it only when the
        // configuration enables error reporting.
        isErrorReportingAvailable = true;
    }


    /**
     * Initialize the options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Log.D) Log.d(TAG, "onCreateOptionsMenu()");
        // The base class inflates its menu first, so the report item sits in the same menu as the
        // items added here.
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_action_item_base, menu);
        // The feedback item is only made visible here, and only when feedback is enabled in the
        // configuration.
        if (Configuration.getConfiguration().getFeedback().isEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.menu_feedback);
            menuItem.setVisible(true);
        }
        // When the configuration turns the about entry off, it is both disabled and hidden. The
        // null check covers a menu resource without that item.
        if (!Configuration.getConfiguration().getAppearance().getAndroid().isAboutInActionOverflowEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.menu_about);
            if (menuItem != null) {
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Gets called when a menu item in the options menu was selected.
     *
     * @param item The selected menu item.
     * @return Should be 'True'. Otherwise the event will not be consumed and will be distributed
     * to other choosing-paths.
     * See the 'onOptionsItemSelected' documentation for more information.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Log.D) Log.d(TAG, "onOptionsItemSelected()");
        // The three items handled here are always consumed. Every other item is passed to the base
        // class, which also handles the report item.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST_CODE);
                break;
            case R.id.menu_feedback:
                new Feedback(this).prepare();
                break;
            case R.id.menu_about:
                onAboutSelected();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * This method will be called whenever the user clicked on the about button.
     */
    private void onAboutSelected() {
        if (Log.D) Log.d(TAG, "onAboutSelected()");
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards to the hook so subclasses need not override onNewIntent themselves.
        newIntentCalled(intent);
    }

    /**
     * This method will be called by a new intent. May overwritten by inherited classes.
     *
     * @param intent new intent
     */
    protected void newIntentCalled(Intent intent) {

    }
}

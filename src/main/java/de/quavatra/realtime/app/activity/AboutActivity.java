/*
 * Shows the about screen. Each creation inflates the layout, makes the toolbar the action bar with
 * an up arrow, and puts a new AboutFragment into its container.
 */
package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.AboutFragment;
import de.quavatra.realtime.app.util.Log;

public class AboutActivity extends BaseActivity {

    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.V) Log.v(TAG, "onCreate()");
        setContentView(R.layout.activity_about);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));
        // Guards against a layout without a usable toolbar, where no action bar would be
        // installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.about);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace, not add, so after a re-creation the restored fragment is swapped out instead of
        // a second one being stacked on it.
        transaction.replace(R.id.fragment_about, new AboutFragment());
        transaction.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen and returns to whatever screen started it.
        finish();
        return false;
    }
}

/*
 * Shows the settings screen under a toolbar whose up arrow simply finishes the activity.
 */
package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.SettingsFragment;
import de.quavatra.realtime.app.util.Log;

/**
 * Shows the settings. SettingsFragment is a framework PreferenceFragment, so it is added through
 * the framework fragment manager.
 */
public class SettingsActivity extends BaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.V) Log.v(TAG, "onCreate()");
        setContentView(R.layout.activity_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.settings);

        // After a restore the framework fragment manager re-adds SettingsFragment itself;
        // replacing again would create a second instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_settings, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened the settings, not to a fixed parent.
        finish();
        return true;
    }
}

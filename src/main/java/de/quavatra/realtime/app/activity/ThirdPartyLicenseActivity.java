/*
 * Shows the third-party license list, parsed from a raw JSON resource bundled with the app.
 * onCreate sets the layout, a toolbar with an up arrow and the title, then hands the parsed
 * entries to a new AboutInfoFragment placed in the layout's container.
 */
package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.AboutInfoFragment;
import de.quavatra.realtime.app.model.AboutInfoElement;
import de.quavatra.realtime.app.util.LocalJsonHelper;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;

public class ThirdPartyLicenseActivity extends BaseActivity {

    private static final String TAG = ThirdPartyLicenseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.V) {
            Log.v(TAG, "onCreate()");
        }

        setContentView(R.layout.activity_third_party_license);

        // Setup default toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.third_party_libraries);

        // Runs on every creation, including after a state restore; replace then swaps out any
        // fragment the container already holds, so the list always shows freshly parsed data.
        createFragments();
    }

    /**
     * Creates the fragment showing the license data.
     */
    private void createFragments() {
        // Create fragments for the activity.
        ArrayList<AboutInfoElement> aboutInfo = LocalJsonHelper.getAboutData(this, R.raw.licenses);

        // Setup fragment manager and transaction.
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        // Set fragments into container.
        ft.replace(R.id.fragment_about_info, AboutInfoFragment.newInstance(aboutInfo));

        // Apply changes.
        ft.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply ends this screen, returning to whichever activity lies beneath it in the task.
        finish();
        return false;
    }
}

/*
 * Shows one individual trip path on a map. A caller packs MapAttributes with newIntentExtras.
 * onCreate reads them back to title the screen after the trip's modality and hands them to an
 * IndividualPathMapFragment.
 */
package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.IndividualPathMapFragment;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.journey.MapAttributes;

/**
 * This screen displays the path of an individual trip on a map.
 */
public class IndividualTripPathActivity extends BaseActivity {
    public static final String TAG = IndividualTripPathActivity.class.getSimpleName();

    public static final String ARGUMENT_KEY_MAP_ATTRIBUTES_ID = TAG + "ARGUMENT_KEY_MAP_ATTRIBUTES_ID";

    /**
     * Builds the launch extras under the same key that onCreate reads, with a capacity of one for
     * the single entry.
     */
    public static Bundle newIntentExtras(MapAttributes mapAttributes) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(ARGUMENT_KEY_MAP_ATTRIBUTES_ID, mapAttributes);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_footpath_map);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar_shadow));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Assumes the intent carries extras, as those built by newIntentExtras do.
        MapAttributes mapAttributes = getIntent().getExtras().getParcelable(ARGUMENT_KEY_MAP_ATTRIBUTES_ID);

        // The title is only set when attributes were passed, but the fragment is still created
        // with the possibly null value.
        if (mapAttributes != null) {
            setTitle(Configuration.getLocalizedNameForModalType(mapAttributes.modality));
        }

        if (findViewById(R.id.fragment_footpath_map) != null) {
            // Replace swaps any fragment restored after a re-creation rather than stacking a new
            // one on it.
            transaction.replace(R.id.fragment_footpath_map, IndividualPathMapFragment
                    .newInstance(mapAttributes));
            transaction.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass runs for its side effects, such as error reporting, but its result is
        // ignored. Every item counts as consumed, and only home closes the screen.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:

                break;

        }
        return true;
    }
}

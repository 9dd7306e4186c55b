package de.quavatra.realtime.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.StopPointsMapFragment;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.Log;

/**
 * Shows the stop points map. The extras may ask it to highlight one stop by id or to open at a
 * given Location.
 */
public class ShowOnMapActivity extends ActionItemBaseActivity {

    private static final String TAG = ShowOnMapActivity.class.getName();
    /**
     * Tag under which the map fragment is added. onCreate looks it up by this tag after
     * recreation, so it must match the tag used when the fragment is added.
     */
    private static final String STOP_POINT_MAP_FRAGMENT_TAG = TAG + ".STOP_POINT_MAP_FRAGMENT_TAG";

    private static final String ARGUMENT_KEY_HIGHLIGHTED_STOP_ID =
            TAG + ".HIGHLIGHTED_STOP_ID_ARGUMENT_KEY";

    private static final String ARGUMENT_KEY_HIGHLIGHTED_LOCATION =
            TAG + ".ARGUMENT_KEY_HIGHLIGHTED_LOCATION";


    // Fragments:
    private StopPointsMapFragment fragment = null;

    /**
     * Creates the extras to start the activity with a highlighted stop.
     *
     * @return the extras bundle to start the activity.
     */
    public static Bundle newIntentExtra(String highlightedStop) {
        if (Log.D) Log.d(TAG, "newIntentExtras() - " + highlightedStop);
        // Set target.
        Bundle extras = new Bundle(1);
        // onCreate checks only whether this key is present, so even a null id selects the
        // highlighted-stop path.
        extras.putString(ARGUMENT_KEY_HIGHLIGHTED_STOP_ID, highlightedStop);
        return extras;
    }

    public static Bundle newIntentExtra(Location location) {
        if (Log.D) Log.d(TAG, "newIntentExtras() - " + location.toString());
        // Set target.
        Bundle extras = new Bundle(1);
        // Location must be Serializable to travel in the bundle.
        extras.putSerializable(ARGUMENT_KEY_HIGHLIGHTED_LOCATION, location);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_on_map);

        // Setup default toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));

        // show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupActionBar();

        setTitle(R.string.map);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // if states were restored, find existing fragments
        if (fragment == null) {
            // After recreation the FragmentManager has already restored the map fragment. Finding
            // it here keeps a second map from being added.
            fragment = (StopPointsMapFragment) fragmentManager.findFragmentByTag(
                    STOP_POINT_MAP_FRAGMENT_TAG);
        }

        // Create fragment.
        if (fragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment = new StopPointsMapFragment();

            // Extras that hold neither key keep the plain new StopPointsMapFragment(). Only a
            // missing bundle gets the default-position instance.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey(ARGUMENT_KEY_HIGHLIGHTED_STOP_ID)) {
                    // start activity with highlighted stop
                    fragment = StopPointsMapFragment.newInstance(
                            getIntent().getExtras().getString(ARGUMENT_KEY_HIGHLIGHTED_STOP_ID));
                }
                // This is checked after the stop id, so if both keys are present the location
                // wins.
                if (getIntent().getExtras().containsKey(ARGUMENT_KEY_HIGHLIGHTED_LOCATION)) {
                    // start activity at position of address
                    fragment = StopPointsMapFragment.newInstance((Location) getIntent()
                            .getExtras().getSerializable(ARGUMENT_KEY_HIGHLIGHTED_LOCATION));
                }
            } else {
                // start activity at default position
                fragment = StopPointsMapFragment.newInstance(true);
            }
            ft.replace(R.id.fragment_map, fragment, STOP_POINT_MAP_FRAGMENT_TAG);
            ft.commit();
        }
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_show_on_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled;
        switch (item.getItemId()) {
            // NavUtils navigates to the parent activity declared for this activity.
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                wasHandled = true;
                break;

            default:
                wasHandled = super.onOptionsItemSelected(item);
                break;
        }
        return wasHandled;
    }

}

package de.quavatra.realtime.app.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.StopPointFragment;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PlayServicesChecker;

/**
 * Shows one stop point in a StopPointFragment and drives the bookmark, filter and map menu items.
 * The fragment reports filter state changes back through OnFilterActiveChangedListener.
 */
public class StopPointActivity extends ActionItemBaseActivity
        implements
        StopPointFragment.OnFilterActiveChangedListener {

    public static final String TAG = StopPointActivity.class.getSimpleName();

    public static final String ARGUMENT_KEY_STOP_POINT_ID =
            TAG + "ARGUMENT_KEY_STOP_POINT_ID";

    public static final String ARGUMENT_KEY_STOP_POINT_NAME =
            TAG + "ARGUMENT_KEY_STOP_POINT_NAME";

    public static final String ARGUMENT_KEY_TOWARDS =
            TAG + "ARGUMENT_KEY_TOWARDS";

    public static final String ARGUMENT_KEY_STOP_POINT_TYPE =
            TAG + "ARGUMENT_KEY_STOP_POINT_TYPE";

    public static final String ARGUMENT_KEY_STOP_POINT_INDICATOR =
            TAG + "ARGUMENT_KEY_STOP_POINT_INDICATOR";

    public static final String ARGUMENT_KEY_HIGHLIGHTED_TRIP_ID =
            TAG + "ARGUMENT_KEY_HIGHLIGHTED_TRIP_ID";

    public static final String ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER =
            TAG + "ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER";

    /**
     * Marks that no vehicle is to be highlighted. It stays in place unless a trip id extra is
     * present.
     */
    private static final int HIGHLIGHTED_VISIT_NUMBER_NOT_SET = -1;

    private static final String STOP_POINT_FRAGMENT_TAG =
            TAG + ".STOP_POINT_FRAGMENT_TAG";

    // Actionbar
    private MenuItem addToBookmarks = null;

    private MenuItem removeFromBookmarks = null;

    private MenuItem activateFilter = null;

    private MenuItem deactivateFilter = null;

    // Fragments:
    private StopPointFragment fragment = null;

    private boolean isFilterActive = false;

    // Extras:
    private String stopPointId = null;

    private String stopPointName = null;

    private String towards = null;

    private String stopPointIndicator = null;

    private String highlightedTripId = null;

    private String stopPointType = null;

    private int highlightedVisitNumber = HIGHLIGHTED_VISIT_NUMBER_NOT_SET;

    /**
     * Creates the extras to start the activity.
     *
     * @param stopPointId        the stop id to use in the activity.
     * @param stopPointName      the stop name to use in the activity.
     * @param stopPointType      the stop type.
     * @param towards            the direction text.
     * @param stopPointIndicator the optional stop indicator.
     *
     * @return the extras bundle to start the activity.
     */
    public static Bundle newIntentExtras(
            String stopPointId,
            String stopPointName,
            String stopPointType,
            String towards,
            String stopPointIndicator) {
        if (Log.D) {
            Log.d(TAG, "newIntentExtras()");
        }
        // Capacity 7 covers the five strings here plus the trip id and visit number added by the
        // highlighting overload.
        Bundle extras = new Bundle(7);
        extras.putString(ARGUMENT_KEY_STOP_POINT_ID, stopPointId);
        extras.putString(ARGUMENT_KEY_STOP_POINT_NAME, stopPointName);
        extras.putString(ARGUMENT_KEY_STOP_POINT_TYPE, stopPointType);
        extras.putString(ARGUMENT_KEY_TOWARDS, towards);
        extras.putString(ARGUMENT_KEY_STOP_POINT_INDICATOR, stopPointIndicator);
        return extras;
    }

    /**
     * Creates the extras to start the activity.
     *
     * @param referenceId           the stop id to use in the activity.
     * @param name                  the stop name to use in the activity.
     * @param stopPointType         the stop type.
     * @param towards               the direction text.
     * @param indicator             the optional stop indicator.
     * @param highlightedVisitIndex the visit index of the highlighted vehicle.
     * @param highlightedTripId     the trip id representing the vehicle that should be highlighted.
     *
     * @return the extras bundle to start the activity.
     */
    public static Bundle newIntentExtras(
            String referenceId,
            String name,
            String stopPointType,
            String towards,
            String indicator,
            int highlightedVisitIndex,
            String highlightedTripId) {
        if (Log.D) {
            Log.d(TAG, "newIntentExtras()");
        }
        // Arguments to use.
        Bundle extras = newIntentExtras(referenceId, name, stopPointType, towards, indicator);
        // A highlight needs both a non-null trip id and a visit number other than -1. Passing -1
        // disables highlighting even when a trip id is given.
        extras.putInt(ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER, highlightedVisitIndex);
        extras.putString(ARGUMENT_KEY_HIGHLIGHTED_TRIP_ID, highlightedTripId);
        return extras;
    }

    /**
     * Run the activity again
     */
    @Override
    public void onResume() {
        if (Log.D) {
            Log.d(TAG, "onResume()");
        }
        super.onResume();


        // Updates the options menu
        invalidateOptionsMenu();
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup environment.
        if (Log.D) {
            Log.d(TAG, "onCreate()");
        }

        setContentView(R.layout.activity_stop_point);

        //Setup default toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));

        // show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        setTitle(R.string.stop_point);

        // Must run before createFragments, because the fragment is built from the fields read
        // here.
        readFinalExtras();

        // On recreation the framework restores the fragment itself. Creating one here would add a
        // second fragment, so only the field is reattached.
        if (savedInstanceState == null) {
            // No states were saved, so create new fragments.
            createFragments();
        } else {
            // States were saved, so find existing fragments.
            findFragments();
        }
    }

    /**
     * Reads the extras from the intent.
     */
    private void readFinalExtras() {
        if (Log.D) {
            Log.d(TAG, "readFinalExtras()");
        }
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stopPointId =
                    extras.getString(ARGUMENT_KEY_STOP_POINT_ID);
            stopPointName =
                    extras.getString(ARGUMENT_KEY_STOP_POINT_NAME);
            stopPointIndicator =
                    extras.getString(ARGUMENT_KEY_STOP_POINT_INDICATOR);
            towards =
                    extras.getString(ARGUMENT_KEY_TOWARDS);
            stopPointType =
                    extras.getString(ARGUMENT_KEY_STOP_POINT_TYPE);

            // Can be null, check if exist
            if (extras.containsKey(ARGUMENT_KEY_HIGHLIGHTED_TRIP_ID)) {
                highlightedTripId =
                        extras.getString(ARGUMENT_KEY_HIGHLIGHTED_TRIP_ID);
                highlightedVisitNumber =
                        extras.getInt(ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER);
            }
        } else {
            // Without extras every field stays null, and the fragment is still created with a null
            // stop id.
            if (Log.E) {
                Log.e(TAG, "onCreate() - The given argumentBundle is null.");
            }
        }
    }

    /**
     * Creates the fragments.
     */
    private void createFragments() {
        if (Log.D) {
            Log.d(TAG, "createFragments()");
        }
        // Both values are needed. A trip id with a visit number of -1 falls back to the plain
        // fragment.
        final boolean isHighlightRequested =
                (highlightedTripId != null) && (highlightedVisitNumber != HIGHLIGHTED_VISIT_NUMBER_NOT_SET);
        // Create fragment.
        if (isHighlightRequested) {
            fragment = StopPointFragment.newInstance(stopPointId, stopPointName, stopPointType,
                    towards, stopPointIndicator, highlightedTripId, highlightedVisitNumber);
        } else {
            fragment = StopPointFragment.newInstance(stopPointId, stopPointName, stopPointType,
                    towards, stopPointIndicator);
        }
        // Setup fragment manager and transaction.
        final FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Set fragments into container.
        ft.replace(R.id.fragment_stop_point_recycler, fragment, STOP_POINT_FRAGMENT_TAG);
        // Apply changes.
        ft.commit();
    }

    /**
     * Find existing fragments for the activity.
     */
    private void findFragments() {
        if (Log.D) {
            Log.d(TAG, "findFragments()");
        }
        final FragmentManager manager = getSupportFragmentManager();
        // Find fragment.
        fragment = (StopPointFragment) manager.findFragmentByTag(STOP_POINT_FRAGMENT_TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_stop_point, menu);

        // Search for actionbar item
        addToBookmarks = menu.findItem(R.id.menu_add_to_bookmarks);
        removeFromBookmarks = menu.findItem(R.id.menu_remove_from_bookmarks);
        activateFilter = menu.findItem(R.id.menu_filter_enable);
        deactivateFilter = menu.findItem(R.id.menu_filter_disable);

        // When the stop is not bookmarked, the two items keep the visibility set in the menu
        // resource.
        if (BookmarksManager.getManager().isStopPointBookmarked(stopPointId)) {
            addToBookmarks.setVisible(false);
            removeFromBookmarks.setVisible(true);
        }

        // Hide the map menu item on devices without play services
        final boolean isMapEnabled = PlayServicesChecker.getInstance().isPlayServicesAvailable(this);
        MenuItem itemShowOnMap = menu.findItem(R.id.menu_show_on_map);
        if (itemShowOnMap != null) {
            itemShowOnMap.setEnabled(isMapEnabled);
            itemShowOnMap.setVisible(isMapEnabled);
        }

        // The filter state is taken from BookmarksManager on every menu creation, overwriting any
        // value reported earlier by the fragment.
        isFilterActive = BookmarksManager.getManager().isFiltered(stopPointId);
        if (isFilterActive) {
            // Runs after the filter items are found above. Otherwise onFilterActiveChanged would
            // return early without updating them.
            onFilterActiveChanged(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;


            case R.id.menu_add_to_bookmarks:

                // The menu items are switched locally, without asking BookmarksManager again.
                // onCreateOptionsMenu re-syncs them on the next invalidation.
                fragment.onAddToBookmarks();
                addToBookmarks.setVisible(false);
                removeFromBookmarks.setVisible(true);
                return true;

            case R.id.menu_remove_from_bookmarks:

                fragment.onRemoveFromBookmarks();
                addToBookmarks.setVisible(true);
                removeFromBookmarks.setVisible(false);
                return true;

            case R.id.menu_show_on_map:
                fragment.onShowOnMap();
                return true;

            // Filter item visibility is not switched here. It changes only when
            // onFilterActiveChanged is called.
            case R.id.menu_filter_enable:
                // enable filter for current stop
                fragment.onFilterStopPoint();
                return true;

            case R.id.menu_filter_disable:
                // disable filter for current stop
                fragment.onDisableFilterStopPoint();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onFilterActiveChanged(boolean isFilterActive) {
        // The state is stored before the null check, so setEnabledFilterItem can restore it even
        // if the callback came before the menu existed.
        this.isFilterActive = isFilterActive;

        // The callback can arrive before onCreateOptionsMenu has looked up the items.
        if (deactivateFilter == null || activateFilter == null) {
            return;
        }

        // update visibility of menu item
        deactivateFilter.setVisible(isFilterActive);
        activateFilter.setVisible(!isFilterActive);
    }

    /**
     * Sets the menu item to enabled or disabled.
     *
     * @param isEnabled Flag for the menu item.
     */
    public void setEnabledFilterItem(boolean isEnabled) {
        if (deactivateFilter == null || activateFilter == null) {
            return;
        }

        // Enabling restores the visibility from the last known filter state. Disabling hides both
        // items.
        if (isEnabled) {
            onFilterActiveChanged(isFilterActive);
        } else {
            // disable visible state
            deactivateFilter.setVisible(false);
            activateFilter.setVisible(false);
        }
    }

    @Override
    public void onReportError() {
        if (Log.D) {
            Log.d(TAG, "onReportError()");
        }
        fragment.onReportError();
    }
}

package de.quavatra.realtime.app.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.TripFragment;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Activity showing a trip. It creates and manages the trip fragment.
 */
public class TripActivity extends ActionItemBaseActivity {

    /** The tag for identifying the class and logging. */
    private static final String TAG = TripActivity.class.getName();
    /** The extras key to transfer the trip id to the activity. */
    private static final String TRIP_ID_EXTRAS_KEY =
            TAG + "TRIP_ID_EXTRAS_KEY";
    /** The extras key to transfer the line name to the activity. */
    private static final String LINE_NAME_EXTRAS_KEY =
            TAG + "LINE_NAME_EXTRAS_KEY";
    /** The extras key to transfer the destination text to the activity. */
    private static final String DESTINATION_TEXT_EXTRAS_KEY =
            TAG + "DESTINATION_TEXT_EXTRAS_KEY";
    /** The extras key to transfer the stop point type to the activity. */
    private static final String STOP_POINT_TYPE_EXTRAS_KEY =
            TAG + "STOP_POINT_TYPE_EXTRAS_KEY";
    /** The stop id which should be highlight. */
    private static final String HIGHLIGHTED_STOP_ID_EXTRAS_KEY =
            TAG + "HIGHLIGHTED_STOP_ID_EXTRAS_KEY";
    /** The visit number of the highlighted stop. */
    private static final String HIGHLIGHTED_VISIT_NUMBER_EXTRAS_KEY =
            TAG + "HIGHLIGHTED_VISIT_NUMBER_EXTRAS_KEY";
    /** The tag for the trip activity fragment. */
    private static final String TRIP_ACTIVITY_FRAGMENT_TAG =
            TAG + ".TRIP_ACTIVITY_FRAGMENT_TAG";

    /** The trip fragment instance holding the trip data. */
    private TripFragment fragment = null;

    /** The trip id. */
    private String tripId = null;
    /** The line name. */
    private String lineName = null;
    /** The destination text. */
    private String destinationText = null;
    /** The stop point type. */
    private String stopPointType = null;
    /** The id of the stop point used for highlighting it. */
    private String highlightedStopId = null;
    /**
     * Null means no low floor information. It is set only when LOW_FLOOR_KEY is present in the
     * extras.
     */
    private Boolean isLowFloorVehicle = null;
    /** The visit number of the highlighted stop. */
    private int highlightedVisitNumber = -1;
    /** The visit number of the highlighted stop not used state. */
    private static final int HIGHLIGHTED_VISIT_NUMBER_NOT_SET = -1;
    /** The direction not set id value. */
    private static final int DIRECTION_ID_NOT_SET = 0;
    /** The extras key to transfer the low floor flag to the activity. */
    private static final String LOW_FLOOR_KEY =
            TAG + "LOW_FLOOR_KEY";

    /**
     * Creates the extras.
     *
     * @param tripId the id of the trip.
     * @param lineName the line name of the trip.
     * @param stopPointType the stop point type.
     * @param destinationText the destination text.
     * @param isLowFloor the low floor flag of the vehicle, can be null.
     *
     * @return the extras bundle to start the activity.
     */
    public static Bundle newIntentExtras(String tripId, String lineName,
                                            String stopPointType, String destinationText,
                                            Boolean isLowFloor) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");
        // Prepare extras.
        Bundle extras = new Bundle(7);
        extras.putString(TRIP_ID_EXTRAS_KEY, tripId);
        extras.putString(LINE_NAME_EXTRAS_KEY, lineName);
        extras.putString(DESTINATION_TEXT_EXTRAS_KEY, destinationText);
        extras.putString(STOP_POINT_TYPE_EXTRAS_KEY, stopPointType);
        // The flag is stored only when it is non-null and the configuration enables showing it.
        // Otherwise the key is absent and the activity keeps null.
        if (isLowFloor != null && Configuration.getConfiguration().getAppearance().isShowUra2LowFloorEnabled()) {
            extras.putBoolean(LOW_FLOOR_KEY, isLowFloor);
        }
        return extras;
    }

    /**
     * Creates the extras bundle.
     *
     * @param tripId the trip id to use in the activity.
     * @param lineName the line name to use in the activity.
     * @param stopPointType the stop point type.
     * @param destinationText the destination text.
     * @param visitIndex the index of the highlighted stop.
     * @param highlightedStopId the stopID which should be highlighted.
     * @param isLowFloorVehicle the low floor flag of the vehicle, can be null.
     *
     * @return the extras bundle to create the activity.
     */
    public static Bundle newIntentExtras(
            String tripId, String lineName, String stopPointType, String destinationText,
            int visitIndex, String highlightedStopId, Boolean isLowFloorVehicle
    ) {
        if (Log.D) Log.d(TAG, "newIntentExtras()");
        // Arguments to use.
        Bundle extras = newIntentExtras(tripId, lineName, stopPointType, destinationText, isLowFloorVehicle);
        extras.putString(HIGHLIGHTED_STOP_ID_EXTRAS_KEY, highlightedStopId);
        // Read back only when the highlighted stop id key is present. Passing -1 means no
        // highlighted visit.
        extras.putInt(HIGHLIGHTED_VISIT_NUMBER_EXTRAS_KEY, visitIndex);
        extras.putString(STOP_POINT_TYPE_EXTRAS_KEY, stopPointType);
        return extras;
    }

    @Override
    public void onResume() {
        if (Log.D) Log.d(TAG, "onResume()");
        super.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup environment.
        if (Log.D) Log.d(TAG, "onCreate()");

        // Setup content.
        setContentView(R.layout.activity_trip);

        // Setup default toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_shadow));

        if (getSupportActionBar() != null) {
            // show back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run before setupActionBar, which puts lineName in the title, and before
        // createFragments, which passes these fields on.
        readFinalExtras();

        // Finish setup.
        setupActionBar();

        // On recreation the restored fragment is only looked up, so a second one is not added.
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
        if (Log.D) Log.d(TAG, "readFinalExtras()");
        // Requires extras built by newIntentExtras. There is no fallback when the intent carries
        // none.
        final Bundle extras = getIntent().getExtras();
        tripId =
                extras.getString(TRIP_ID_EXTRAS_KEY);
        lineName =
                extras.getString(LINE_NAME_EXTRAS_KEY);
        destinationText =
                extras.getString(DESTINATION_TEXT_EXTRAS_KEY);
        stopPointType =
                extras.getString(STOP_POINT_TYPE_EXTRAS_KEY);

        // Can be null, check if exist
        if (extras.containsKey(HIGHLIGHTED_STOP_ID_EXTRAS_KEY)) {
            highlightedStopId =
                    extras.getString(HIGHLIGHTED_STOP_ID_EXTRAS_KEY);
            highlightedVisitNumber =
                    extras.getInt(HIGHLIGHTED_VISIT_NUMBER_EXTRAS_KEY);
        }
        // The containsKey check keeps an absent flag as null instead of getBoolean's default of
        // false.
        if (extras.containsKey(LOW_FLOOR_KEY)) {
            isLowFloorVehicle =
                    extras.getBoolean(LOW_FLOOR_KEY);
        }
    }

    /**
     * Setup the action bar of the activity. After calling, it's possible to used the activity
     * action bar.
     */
    private void setupActionBar() {
        if (Log.D) Log.d(TAG, "setupActionBar()");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // lineName is substituted into the line_number format. A null lineName is formatted as the
        // text "null".
        setTitle(getResources().getString(R.string.line_number, lineName));
    }

    /**
     * Create fragments if necessary.
     *
     * Should only called if states was not restored.
     */
    private void createFragments() {
        // Create fragments for the activity.
        if (Log.D) Log.d(TAG, "createFragments()");
        // Without highlight extras, highlightedStopId stays null and highlightedVisitNumber stays
        // -1.
        fragment = TripFragment.newInstance(
                tripId,
                lineName,
                stopPointType,
                destinationText,
                highlightedStopId,
                highlightedVisitNumber,
                isLowFloorVehicle);

        // Setup fragment manager and transaction.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Set fragments into container.
        ft.replace(R.id.fragment_trip_recycler, fragment, TRIP_ACTIVITY_FRAGMENT_TAG);
        // Apply changes.
        ft.commit();
    }

    /**
     * Find the existing fragments for the activity.
     */
    private void findFragments() {
        if (Log.D) Log.d(TAG, "findFragments()");
        FragmentManager manager = getSupportFragmentManager();
        fragment = (TripFragment) manager.findFragmentByTag(
                TRIP_ACTIVITY_FRAGMENT_TAG);
    }

    @Override
    public void onReportError() {
        if (Log.D) Log.d(TAG, "onReportError()");
        fragment.onReportError();
    }
}

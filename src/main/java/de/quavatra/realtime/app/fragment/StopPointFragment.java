/*
 * Shows live departure predictions for one stop in a recycler list, together with service
 * messages, a user-editable line and destination filter, and a timed on-demand service notice. The
 * static factories bundle the arguments, and readFinalArguments copies them into fields. The
 * filter state comes from bookmarks on first creation or from the saved bundle after recreation.
 * onResume builds the header, applies the filter to the inherited prediction provider and starts
 * the message provider and the on-demand timers; onPause stops the messages and timers again.
 * Results from the filter activity arrive in onActivityResult, which recomputes isFiltered,
 * mirrors it into bookmarks for bookmarked stops and rebuilds the provider predicate.
 */
package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.FilterActivity;
import de.quavatra.realtime.app.activity.HomeActivity;
import de.quavatra.realtime.app.activity.ShowOnMapActivity;
import de.quavatra.realtime.app.activity.StopPointActivity;
import de.quavatra.realtime.app.activity.TripActivity;
import de.quavatra.realtime.app.drawable.LocationAvatarIconFactory;
import de.quavatra.realtime.app.model.Predicate;
import de.quavatra.realtime.app.model.StopPointFilterSetting;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.response.data.OnDemandService;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraFlexibleMessageResponse;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.data.Stop;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.OnDemandServiceProvider;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.util.UraMessageResponseProvider;
import de.quavatra.realtime.app.util.UraMessageResponseProviderListener;
import de.quavatra.realtime.app.util.UraPredictionsResponseProvider;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.Modalities;
import de.quavatra.realtime.app.view.CustomRecyclerView;
import de.quavatra.realtime.app.view.FabView;
import de.quavatra.realtime.app.viewmodel.stop.StopPointRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.stop.StopPointViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * This class' responsibility is to manage showing prediction data, update these data and handle the filter state.
 */
public class StopPointFragment extends PredictionsFragment implements UraMessageResponseProviderListener {

    private static final String TAG = StopPointFragment.class.getSimpleName();
    /**
     * Every argument and state key is prefixed with the class's simple name so it cannot collide
     * with keys the base class puts into the same bundle.
     */
    private static final String ARGUMENT_KEY_STOP_POINT_ID = TAG + ".ARGUMENT_KEY_STOP_POINT_ID";
    private static final String ARGUMENT_KEY_STOP_POINT_NAME = TAG + ".ARGUMENT_KEY_STOP_POINT_NAME";
    private static final String ARGUMENT_KEY_TOWARDS = TAG + ".ARGUMENT_KEY_TOWARDS";
    private static final String ARGUMENT_KEY_STOP_POINT_TYPE = TAG + ".ARGUMENT_KEY_STOP_POINT_TYPE";
    private static final String ARGUMENT_KEY_STOP_POINT_INDICATOR = TAG + ".ARGUMENT_KEY_STOP_POINT_INDICATOR";
    private static final String ARGUMENT_KEY_STOP_POINT_DISTANCE = TAG + ".ARGUMENT_KEY_STOP_POINT_DISTANCE";
    private static final String ARGUMENT_KEY_STOP_POINT_HEADING = TAG + ".ARGUMENT_KEY_STOP_POINT_HEADING";

    /**
     * Keys for the values written in onSaveInstanceState and read back in restoreInstanceState.
     */
    private static final String USER_DEFINED_FILTER_STATE_KEY = TAG + ".USER_DEFINED_FILTER_STATE_KEY";
    private static final String IS_FILTERED_STATE_KEY = TAG + ".IS_FILTERED_STATE_KEY";
    private static final String IS_FAB_EXPANDED_STATE_KEY = TAG + ".IS_FAB_EXPANDED_STATE_KEY";

    // Arguments
    private String stopPointId = null;
    private String stopPointName = null;
    private String stopPointType = null;
    private String towards = null;
    private String stopPointIndicator = null;

    // Instance State
    private boolean isFiltered = false;
    private boolean isFabExpanded = false;
    /**
     * Stays null until a filter comes from bookmarks, the saved bundle or the filter activity;
     * null means no user filter, which isFilterTrivial treats as trivial.
     */
    private ArrayList<StopPointFilterSetting> userDefinedFilter = null;

    // View
    private View root;
    private FabView toggleRoutingOptionsFabView;
    private FabView selectStartFabView;
    private FabView selectDestinationFabView;

    // Provider
    private UraMessageResponseProvider messageProvider = null;

    // Listener
    private OnFilterActiveChangedListener listener;

    /**
     * Distance and heading stay 0 unless the distance-and-heading factory put them into the
     * arguments.
     */
    private int distance = 0;
    private double heading = 0;

    // For showing and hiding the on-demand service notice.
    private OnDemandService onDemandService;
    /**
     * The Handler is bound to the thread that creates the fragment, so both runnables run on the
     * UI thread and can touch the view model directly.
     */
    private final Handler timerHandler = new Handler();

    /**
     * Posted once per start time by handleTimer to put the on-demand notice into the view model.
     */
    final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (Log.D)
                Log.d(TAG, "showRunnable()");

            // The null check guards against the timer firing before setupViews has created the
            // view model.
            if (predictionViewModel != null)
                predictionViewModel.updateOnDemandServiceAttributes(onDemandService.getText(), onDemandService
                    .getLink());
        }
    };

    /**
     * Posted once per stop time; passing empty text and link clears the notice in the same way
     * handleOnDemandService does.
     */
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (Log.D)
                Log.d(TAG, "hideRunnable()");

            if (predictionViewModel != null)
                predictionViewModel.updateOnDemandServiceAttributes("", "");
        }
    };

    // Animation
    private AnimatorSet expandAnimation;
    private AnimatorSet collapseAnimation;

    /**
     * There's no point in having an empty instance. This class requires arguments specified by the caller. Therefore
     * use the static creator functions {@link #newInstance(String, String, String, String, String)} or
     * {@link #newInstance(String, String, String, String, String, int, double)}.
     */
    public StopPointFragment() {
        if (Log.D)
            Log.d(TAG, "new StopPointRecyclerFragment()");
    }

    /**
     * Creator function.
     */
    public static StopPointFragment newInstance(String stopPointId, String stopPointName, String stopPointType,
                                                String towards, String stopPointIndicator) {
        if (Log.D)
            Log.d(TAG, "newInstance()");

        // Android recreates fragments through the empty constructor and restores only the
        // arguments bundle, so all inputs travel in arguments instead of fields.
        StopPointFragment instance = new StopPointFragment();
        Bundle arguments = newInstanceArgs(stopPointId, stopPointName, stopPointType, towards, stopPointIndicator);
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Variant that also marks one departure, identified by trip id and visit number, for the base
     * class to highlight.
     */
    public static StopPointFragment newInstance(String stopPointId, String stopPointName, String stopPointType,
                                                String towards, String stopPointIndicator, String highlightedTripId,
                                                int highlightedVisitNumber) {
        if (Log.D)
            Log.d(TAG, "newInstance()");

        StopPointFragment instance = new StopPointFragment();
        Bundle arguments = newInstanceArgs(stopPointId, stopPointName, stopPointType, towards, stopPointIndicator,
            highlightedTripId, highlightedVisitNumber);
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Creator function including distance and heading information.
     */
    public static StopPointFragment newInstance(String stopPointId, String stopPointName, String stopPointType,
                                                String towards, String stopPointIndicator, int distance,
                                                double heading) {
        if (Log.D)
            Log.d(TAG, "newInstance()");

        StopPointFragment instance = new StopPointFragment();
        Bundle arguments = newInstanceArgs(stopPointId, stopPointName, stopPointType, towards, stopPointIndicator,
            distance, heading);
        instance.setArguments(arguments);
        return instance;
    }

    private static Bundle newInstanceArgs(String stopPointId, String stopPointName, String stopPointType,
                                         String towards, String stopPointIndicator) {
        if (Log.D)
            Log.d(TAG, "newInstanceArgs()");

        // The capacity of 6 is only an initial size hint; the Bundle grows if later overloads add
        // more keys.
        Bundle arguments = new Bundle(6);
        arguments.putString(ARGUMENT_KEY_STOP_POINT_ID, stopPointId);
        arguments.putString(ARGUMENT_KEY_STOP_POINT_NAME, stopPointName);
        arguments.putString(ARGUMENT_KEY_STOP_POINT_TYPE, stopPointType);
        arguments.putString(ARGUMENT_KEY_TOWARDS, towards);
        arguments.putString(ARGUMENT_KEY_STOP_POINT_INDICATOR, stopPointIndicator);
        return arguments;
    }

    private static Bundle newInstanceArgs(String stopPointId, String stopPointName, String stopPointType,
                                         String towards, String stopPointIndicator, String highlightedTripId, int highlightedVisitNumber) {
        if (Log.D)
            Log.d(TAG, "newInstanceArgs()");

        // Builds the five common keys first; the base class then adds its own keys for the
        // highlighted trip and visit.
        Bundle arguments = newInstanceArgs(stopPointId, stopPointName, stopPointType, towards, stopPointIndicator);
        PredictionsFragment.addInstanceArgs(arguments, highlightedTripId, highlightedVisitNumber);
        return arguments;
    }

    private static Bundle newInstanceArgs(String stopPointId, String stopPointName, String stopPointType,
                                         String towards, String stopPointIndicator, int distance, double heading) {
        if (Log.D)
            Log.d(TAG, "newInstanceArgs()");

        // The two extra keys are optional, so readFinalArguments checks containsKey before it
        // reads them.
        Bundle arguments = newInstanceArgs(stopPointId, stopPointName, stopPointType, towards, stopPointIndicator);
        arguments.putInt(ARGUMENT_KEY_STOP_POINT_DISTANCE, distance);
        arguments.putDouble(ARGUMENT_KEY_STOP_POINT_HEADING, heading);
        return arguments;
    }

    /**
     * The given activity is expected to implement the {@link de.quavatra.realtime.app.fragment.StopPointFragment.OnFilterActiveChangedListener}
     * interface. The callback function
     * {@link de.quavatra.realtime.app.fragment.StopPointFragment.OnFilterActiveChangedListener#onFilterActiveChanged(boolean)}
     * will then be called by this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        // If the host does not implement the listener, the cast fails right away and the exception
        // names the activity, instead of a NullPointerException when setFilterItemActive runs
        // later.
        super.onAttach(activity);
        if (Log.D)
            Log.d(TAG, "onAttach()");

        try {
            listener = (OnFilterActiveChangedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnFilterActiveChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.D)
            Log.d(TAG, "onCreate()");

        // A null bundle means a fresh start, so the filter state comes from bookmarks; otherwise
        // the bundle written by onSaveInstanceState wins over the bookmarks.
        if (savedInstanceState == null) {

            // Initialize instance state
            initInstanceState();
        }
        else {

            // Restore instance state
            restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void readFinalArguments() {
        if (Log.D)
            Log.d(TAG, "readFinalArguments()");

        // The base class reads its own arguments first; the stop point fields are then filled from
        // the same bundle.
        super.readFinalArguments();

        // Read all arguments once
        stopPointId = getArguments().getString(ARGUMENT_KEY_STOP_POINT_ID);
        stopPointName = getArguments().getString(ARGUMENT_KEY_STOP_POINT_NAME);
        stopPointType = getArguments().getString(ARGUMENT_KEY_STOP_POINT_TYPE);
        stopPointIndicator = getArguments().getString(ARGUMENT_KEY_STOP_POINT_INDICATOR);
        towards = getArguments().getString(ARGUMENT_KEY_TOWARDS);

        // Without this check getInt would return 0 anyway, but the check leaves the field default
        // untouched when the simple factory was used.
        if (getArguments().containsKey(ARGUMENT_KEY_STOP_POINT_DISTANCE)) {
            distance = getArguments().getInt(ARGUMENT_KEY_STOP_POINT_DISTANCE);
        }

        if (getArguments().containsKey(ARGUMENT_KEY_STOP_POINT_HEADING)) {
            heading = getArguments().getDouble(ARGUMENT_KEY_STOP_POINT_HEADING);
        }
    }

    /**
     * Needs stopPointId to be set already, because both bookmark lookups are keyed by it.
     */
    private void initInstanceState() {
        if (Log.D)
            Log.d(TAG, "initInstanceState()");

        // Load filter settings from bookmark
        Collection<StopPointFilterSetting> filterSettings = BookmarksManager.getManager().getFiltersForStopPoint(stopPointId);
        // A null result leaves userDefinedFilter null, and the fragment starts without a user
        // filter.
        if (filterSettings != null) {
            if (Log.D)
                Log.d(TAG, "initInstanceState() - Restoring existing filter from bookmarks, containing "
                    + filterSettings.size() + " filter settings.");
            // Copies into an ArrayList because onSaveInstanceState later stores the list with
            // putParcelableArrayList.
            userDefinedFilter = new ArrayList<>(filterSettings);
        }

        // Check if filter has been in 'off' state when bookmarked.
        isFiltered = BookmarksManager.getManager().isFiltered(stopPointId);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (Log.V)
            Log.v(TAG, "restoreInstanceState()");

        // Reset user defined filter according to bundle.
        if (savedInstanceState.containsKey(USER_DEFINED_FILTER_STATE_KEY)) {
            // Keys are only present when they were written, so a missing key keeps the current
            // field value.
            userDefinedFilter = savedInstanceState.getParcelableArrayList(USER_DEFINED_FILTER_STATE_KEY);
        }

        // Reset filter state according to bundle
        if (savedInstanceState.containsKey(IS_FILTERED_STATE_KEY)) {
            // isFiltered is written on every save, so this branch normally runs after recreation.
            isFiltered = savedInstanceState.getBoolean(IS_FILTERED_STATE_KEY);
        }

        // Reset FAB state according to bundle
        isFabExpanded = savedInstanceState.getBoolean(IS_FAB_EXPANDED_STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null filter is not stored; on restore the missing key leaves userDefinedFilter null
        // again.
        if (userDefinedFilter != null) {
            outState.putParcelableArrayList(USER_DEFINED_FILTER_STATE_KEY, userDefinedFilter);
        }
        outState.putBoolean(IS_FILTERED_STATE_KEY, isFiltered);
        outState.putBoolean(IS_FAB_EXPANDED_STATE_KEY, isFabExpanded);
    }

    /**
     * Creates views, the view model and the message provider; fetching starts only later in
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (Log.I)
            Log.i(TAG, "onCreateView()");

        // Inflate layout from XML.
        root = inflater.inflate(R.layout.fragment_stop_point, container, false);

        // findViews must run before setupViews and createAnimations, because both read the fields
        // it assigns.
        findViews();

        setupViews();

        createAnimations();

        // Create provider for messages.
        messageProvider = new UraMessageResponseProvider(getActivity());
        messageProvider.setListener(this);

        // The message query asks only for the listed fields, for this one stop; it is sent once
        // onResume starts server updates.
        UraQuery messageQuery = new UraQuery();
        messageQuery.setReturnList(Arrays.asList("messageuuid", "messagepriority", "messagetext", "starttime",
            "expiretime"));
        messageQuery.setStopId(Collections.singletonList(stopPointId));
        messageProvider.setQuery(messageQuery);

        return root;
    }

    private void findViews() {
        if (Log.D)
            Log.d(TAG, "findViews()");

        recyclerView = (CustomRecyclerView) root.findViewById(R.id.recyclerView);
        toggleRoutingOptionsFabView = (FabView) root.findViewById(R.id.view_fab);
        selectDestinationFabView = (FabView) root.findViewById(R.id.selectDestinationFab);
        selectStartFabView = (FabView) root.findViewById(R.id.selectStartFab);
    }

    private void setupViews() {
        if (Log.V)
            Log.v(TAG, "setupViews()");

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The view model shares the inherited prediction provider, and the adapter is built on
        // that same view model, so provider data reaches the list through onUpdateData and the
        // prediction callbacks.
        predictionViewModel = new StopPointViewModel(getActivity(), provider, stopPointId);
        predictionRecyclerAdapter = new StopPointRecyclerAdapter((StopPointViewModel)predictionViewModel, getActivity());
        recyclerView.setAdapter(predictionRecyclerAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Fixed size lets RecyclerView skip relayout of the list itself when items change.
        recyclerView.setHasFixedSize(true); // Optimization.
    }

    private void createAnimations() {
        if (Log.V)
            Log.v(TAG, "createAnimations()");

        // With an offset of 56 px, the start FAB rises by 112 px and the destination FAB by 56 px,
        // so the destination button sits right above the main FAB and the start button above that.
        float selectStartOffset = getResources().getDimension(R.dimen.routing_options_animation_offset);
        float selectDestinationOffset = 2 * selectStartOffset;

        // The expand set gets no duration here; expandFab sets it on every call so the same set
        // can run instantly or animated.
        expandAnimation = new AnimatorSet();
        expandAnimation.playTogether(
            ObjectAnimator.ofFloat(selectStartFabView, "alpha", 0, 1),
            ObjectAnimator.ofFloat(selectStartFabView, "translationY", 0, -selectDestinationOffset),
            ObjectAnimator.ofFloat(selectDestinationFabView, "alpha", 0, 1),
            ObjectAnimator.ofFloat(selectDestinationFabView, "translationY", 0, -selectStartOffset)
        );

        // The collapse set replays the expand values in reverse, fading both buttons out and
        // moving them back to the main FAB.
        collapseAnimation = new AnimatorSet();
        collapseAnimation.playTogether(
            ObjectAnimator.ofFloat(selectStartFabView, "alpha", 1, 0),
            ObjectAnimator.ofFloat(selectStartFabView, "translationY", -selectDestinationOffset, 0),
            ObjectAnimator.ofFloat(selectDestinationFabView, "alpha", 1, 0),
            ObjectAnimator.ofFloat(selectDestinationFabView, "translationY", -selectStartOffset, 0)
        );
        collapseAnimation.setDuration(
            getResources().getInteger(R.integer.fab_expand_collapse_animation_in_millis)
        );
    }

    /**
     * Restores an expanded FAB after recreation, since the views are rebuilt in their collapsed
     * layout.
     */
    private void setupExpandedFab() {
        if (Log.D)
            Log.d(TAG, "setupExpandedFab()");

        if (isFabExpanded) {
            // Alpha is set to 1 before the near-instant expansion so the buttons do not fade
            // visibly while the state is restored.
            selectStartFabView.setAlpha(1.0f);
            selectDestinationFabView.setAlpha(1.0f);
            expandFab(
                getResources().getInteger(R.integer.fab_instantaneous_animation_in_millis)
            );

            toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_close_fab);
        }
    }

    /**
     * Used with GONE after the collapse animation so the hidden buttons no longer take space or
     * clicks, and with VISIBLE before an expansion.
     */
    private void setExpandedFabVisibility(int visibility) {
        if (Log.D)
            Log.d(TAG, "setExpandedFabVisibility()");

        selectStartFabView.setVisibility(visibility);
        selectDestinationFabView.setVisibility(visibility);
    }

    /**
     * Order matters: the header and footer need the view model from onCreateView, and
     * updateProviderFilter must run before updateFilterUi so the predicate and the UI show the
     * same isFiltered state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Log.D)
            Log.d(TAG, "onResume()");

        // Start fetching prediction responses from server.
        startQuery();

        // Set header attributes
        boolean hasStopIndicator =
            Configuration.getConfiguration().getAppearance().isStopPointIndicatorsEnabled()
                && StringUtils.isNonVoid(stopPointIndicator);

        // With name "Main St" and indicator "A" and indicators enabled, the header reads "Main St
        // (A)"; otherwise it is the name alone.
        String stopPointDescriptor = stopPointName;
        if (hasStopIndicator) {
            stopPointDescriptor += " (" + stopPointIndicator + ")";
        }
        Drawable avatarDrawable = LocationAvatarIconFactory.getStopAvatarDrawable(getActivity(), stopPointType);
        predictionViewModel.createHeaderAttributes(stopPointDescriptor, towards, avatarDrawable);

        // Make sure no old messages are left
        predictionViewModel.updateMessageAttributes(null);

        // Individual modality stops get no prediction fetch (see startFetchingData), so the
        // 'updating' footer would never be replaced.
        if (!Modalities.isIndividual(stopPointType)) {
            // Show 'update' hint at the end of list
            predictionViewModel.updateFooterAttributes(getResources().getString(R.string.updating), true, false);
        }
        else {
            // Hide 'update' hint at the end of list
            predictionViewModel.updateFooterAttributes("", false, false);
        }

        // Routing options are disabled in this build.
        if (!"base".equals("base")) {
            registerListeners();
            setupExpandedFab();
        }
        else {
            // Hides the main FAB and both option buttons.
            hideRoutingFab();
        }

        // Restore filter state (re-enable if necessary)
        updateProviderFilter();

        // Start fetching messages from server.
        if (!Modalities.isIndividual(stopPointType)) {
            // Message fetching is skipped for individual modality stops, in the same way as
            // predictions.
            messageProvider.startServerUpdates();
            messageProvider.startMaintainingMessages();
        }

        // Set filter title and filter action bar item accordingly.
        updateFilterUi();

        // Check the ODS and initialize the Urgent ODS notification if needed.
        handleOnDemandService();
    }

    /**
     * Wires the three FAB click handlers and the collapse-end listener; unregisterListeners
     * removes them all again in onPause.
     */
    private void registerListeners() {
        if (Log.D)
            Log.d(TAG, "registerListeners()");

        toggleRoutingOptionsFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V)
                    Log.v(TAG, "toggleRoutingOptionsFab.onClick()");

                onToggleRoutingOptionsFabClicked();
            }
        });

        selectStartFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V)
                    Log.v(TAG, "onClick()");

                // Select stop as start of journey / routing
                startRouting(true);
            }
        });

        selectDestinationFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.V)
                    Log.v(TAG, "onClick()");

                // Select stop as destination of journey / routing
                startRouting(false);
            }
        });

        // Hides the option buttons only once the fade-out has finished, so the collapse stays
        // visible while it runs.
        collapseAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setExpandedFabVisibility(View.GONE);
            }
        });
    }

    private void hideRoutingFab() {
        if (Log.D)
            Log.d(TAG, "hideRoutingFab()");

        toggleRoutingOptionsFabView.setVisibility(View.GONE);
        selectStartFabView.setVisibility(View.GONE);
        selectDestinationFabView.setVisibility(View.GONE);
    }

    /**
     * Runs on each resume: it clears any old notice, then schedules show and hide runs for the
     * current on-demand item of this stop, if there is one.
     */
    private void handleOnDemandService() {
        // Clear UI.
        predictionViewModel.updateOnDemandServiceAttributes("", "");

        // Get the urgent ODS
        OnDemandServiceProvider provider = OnDemandServiceProvider.getInstance();
        // A null result means no on-demand item for this stop; the notice then stays cleared.
        onDemandService = provider.getOnDemandTrafficItem(stopPointId);
        if (onDemandService != null) {
            // if there is an urgent ODS handle timer task.
            handleTimer();
        }
    }

    /**
     * The start and stop times are wall-clock milliseconds, but Handler.postAtTime expects
     * uptimeMillis, so each one is converted first.
     */
    private void handleTimer() {
        HashMap<String, ArrayList<Long>> onDemandTime = OnDemandServiceProvider.getInstance()
            .getOnDemandTimesInMillis(onDemandService);
        // Each start time posts its own show run; with starts at 10:00 and 11:00 and stops at
        // 10:30 and 11:30, the notice appears and disappears twice. Times already past are run as
        // soon as the queue allows.
        for (long startTime : onDemandTime.get("StartTimes")) {
            // Start showing the on-demand service notice at the specified time.
            timerHandler.postAtTime(showRunnable,
                TimeConversionUtils.convertTimeInMillisToUptimeMillis(startTime));
        }
        for (long stopTime : onDemandTime.get("StopTimes")) {
            // Stop showing the on-demand service notice at the specified time.
            timerHandler.postAtTime(hideRunnable,
                TimeConversionUtils.convertTimeInMillisToUptimeMillis(stopTime));
        }
    }

    /**
     * Pauses the message provider, detaches click handlers and cancels pending notice runs;
     * onResume sets all of them up again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Log.D)
            Log.d(TAG, "onPause()");

        // Stop fetching message responses from server.
        messageProvider.stopServerUpdates();

        // Stop maintaining displayed messages.
        messageProvider.stopMaintainingMessages();

        unregisterListeners();

        // Removes every queued show and hide run, so no notice changes arrive while paused and
        // onResume does not stack duplicates.
        stopTimer();
    }

    private void unregisterListeners() {
        if (Log.D)
            Log.d(TAG, "unregisterListeners()");

        toggleRoutingOptionsFabView.setOnClickListener(null);
        selectStartFabView.setOnClickListener(null);
        selectDestinationFabView.setOnClickListener(null);
        // Removes the collapse-end listener added in registerListeners, so a later registration
        // does not add a second one.
        collapseAnimation.removeAllListeners();
    }

    private void stopTimer() {
        timerHandler.removeCallbacks(showRunnable);
        timerHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Handles the result coming from the filter setting activity. If there is a valid result it will be considered for
     * filtering the list accordingly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.D)
            Log.d(TAG, "onActivityResult()");

        // A cancelled filter activity gives no extras, which leaves the current filter untouched.
        if (data != null && data.getExtras() != null) {

            // Update filter settings.
            userDefinedFilter = data.getExtras().getParcelableArrayList(
                FilterActivity.ARGUMENT_KEY_FILTER_SETTINGS);
            // A result without the settings key leaves userDefinedFilter null, and nothing else
            // changes.
            if (userDefinedFilter != null) {
                if (Log.D)
                    Log.d(TAG, "onDisableFilterStopPoint() - Filter activity returned " + userDefinedFilter.size() + " filter settings.");

                // Example: three settings with one switched off give isFiltered true; all on give
                // false even though the list is kept.
                isFiltered = !isFilterTrivial(userDefinedFilter);

                // Only bookmarked stops store filter state. Their stored settings are replaced
                // only while the filter is active; otherwise only the flag is stored.
                if (BookmarksManager.getManager().isStopPointBookmarked(stopPointId)) {
                    // Update filter settings in bookmarks.
                    BookmarksManager.getManager().setFiltered(isFiltered, stopPointId);
                    if (isFiltered) {
                        BookmarksManager.getManager().removeFilterSettingsForStopPoint(stopPointId);
                        BookmarksManager.getManager().addFilters(userDefinedFilter);
                    }
                }

                // Refreshes the predicate before the UI, so the background and action item match
                // the new filtering.
                updateProviderFilter();
                updateFilterUi();
            }
        }
    }

    // UraPredictionsResponseProviderListener

    @Override
    protected int compareForSorting(UraPredictionResponse response1, UraPredictionResponse response2) {
        // Compare estimated times of predictions to sort them in ascending order.
        long estimatedTime1 = response1.getEstimatedTime();
        // Ascending order: an estimated time of 1000 sorts before 2000 because compareTo returns a
        // negative value.
        long estimatedTime2 = response2.getEstimatedTime();
        return Long.valueOf(estimatedTime1).compareTo(estimatedTime2);
    }

    @Override
    protected boolean replacesOldResponse(UraPredictionResponse newResponse, UraPredictionResponse oldResponse) {
        // A departure is identified by trip id plus visit number, because the same trip can pass
        // this stop more than once; trip "7" with visit 1 and visit 2 stay two entries.
        return oldResponse.getTripId().equals(newResponse.getTripId())
            && oldResponse.getVisitNumber() == newResponse.getVisitNumber();
    }

    /**
     * Shows the preview-window footer, e.g. "no departures in 30 min" when the window is 30, and
     * disables the filter item because there is nothing to filter.
     */
    @Override
    public void onReceiveEmptyPredictionList() {
        // May be called after activity has been detached, check isAdded() if any activity activity operations are executed
        if (isAdded())
        {
            predictionViewModel.updateFooterAttributes(getResources().getString(
                R.string.no_departures_in_preview_window,
                String.valueOf(Configuration.getConfiguration().getAppearance().getPreviewWindowInMin())), false, false);
        }
        // Runs even when detached; getActivity is then null, so setEnabledFilterItem does nothing.
        setEnabledFilterItem(false);
    }

    @Override
    public UraQuery willPerformQuery() {
        UraQuery query = new UraQuery();
        // Streaming is requested exactly when polling is disabled, so only one update method is
        // used.
        query.setStream(!Configuration.getConfiguration().getServer().getPolling().isEnabled());
        query.setReturnList(getStopPointReturnList());
        // A mutable list holding only this stop's id.
        query.setStopId(new ArrayList<String>(Collections.singletonList(stopPointId)));

        return query;
    }

    private List<String> getStopPointReturnList() {
        ArrayList<String> returnList = new ArrayList<>(Arrays.asList(
            "stoppointindicator",
            "lineid",
            "linename",
            "stoppointtype",
            "directionid",
            "destinationtext",
            "vehicleid",
            "visitnumber",
            "tripid",
            "estimatedtime",
            "expiretime"
        ));

        // Protocol version 2 adds the planned departure time, and the low-floor field when it is
        // switched on in the configuration.
        if (Configuration.getConfiguration().getServer().getProtocolVersion() == 2) {
            returnList.add("planneddeparturetime");

            if (Configuration.getConfiguration().getAppearance().isShowUra2LowFloorEnabled()) {
                returnList.add("lowfloorvehicle");
            }
        }

        return returnList;
    }

    @Override
    public void onUpdateData() {
        if (Log.V)
            Log.v(TAG, "onUpdateData() - " + provider.getFilteredPredictions().size());

        // Update data in view model.
        predictionViewModel.updateResponses(provider.getFilteredPredictions());

        // The filter item depends on unfiltered predictions, so it stays enabled even when the
        // filter hides every departure and the user can still change it.
        setEnabledFilterItem(provider.getUnfilteredPredictions().size() != 0);
    }

    /**
     * Each incremental list change recomputes the filter item state the same way as onUpdateData.
     */
    @Override
    public void addPrediction(int position) {
        super.addPrediction(position);

        setEnabledFilterItem(provider.getUnfilteredPredictions().size() != 0);
    }

    @Override
    public void movePrediction(int fromPosition, int toPosition) {
        super.movePrediction(fromPosition, toPosition);

        setEnabledFilterItem(provider.getUnfilteredPredictions().size() != 0);
    }

    @Override
    public void removePrediction(int position) {
        super.removePrediction(position);

        setEnabledFilterItem(provider.getUnfilteredPredictions().size() != 0);
    }

    @Override
    public void onUpdateItemWithDepartureTime(int i) {
        super.onUpdateItemWithDepartureTime(i);

        setEnabledFilterItem(provider.getUnfilteredPredictions().size() != 0);
    }

    // Private helpers

    @Override
    protected void onMessagesClicked() {
        if (Log.D)
            Log.d(TAG, "onMessageClicked()");

        // Builds a dialog that lists all currently shown message texts with a blank line between
        // them.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.important_notice);

        String composedMessage = "";
        for (UraFlexibleMessageResponse message : messageProvider.getDisplayedMessages()) {
            // The separator is added before every text except the first, so the dialog has no
            // leading or trailing blank lines.
            if (!composedMessage.equals(""))
            {
                composedMessage += "\n\n";
            }
            composedMessage += message.getMessageText();
        }

        builder.setMessage(composedMessage);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Returns true, if the given filter would produce the same result as the trivial filter.
     */
    private boolean isFilterTrivial(Collection<StopPointFilterSetting> userDefinedFilter) {
        // Null or empty input counts as trivial and returns true, as no setting is switched off.
        if (Log.V)
            Log.v(TAG, "isFilterTrivial()");

        if (userDefinedFilter != null) {
            for (StopPointFilterSetting filterSetting : userDefinedFilter) {
                if (!filterSetting.isOn()) {

                    // One "off" StateFilterSetting is enough to make the filter NON trivial.
                    return false;
                }
            }
        }

        // All "on" StateFilterSetting objects made the filter trivial.
        return true;
    }

    private void updateProviderFilter() {
        if (Log.D)
            Log.d(TAG, "updateProviderFilter()");

        // Both conditions are needed: a restored isFiltered with no settings list falls back to
        // the trivial filter.
        if (isFiltered && userDefinedFilter != null) {
            // Enable user defined filter.
            provider.setFilter(new FilterSettingsPredicate(userDefinedFilter));
        }
        else {
            // Reset filter.
            provider.setFilter(UraPredictionsResponseProvider.TRIVIAL_POSITIVE_FILTER);
        }
    }

    /**
     * Tells the host whether the filter is active and switches the list background to the filtered
     * or normal drawable.
     */
    private void updateFilterUi() {
        if (Log.D)
            Log.d(TAG, "updateFilterUi()");

        // Set action bar item active.
        setFilterItemActive(isFiltered);

        // Change list background according to new state.
        if (isFiltered) {
            recyclerView.setBackgroundResource(R.drawable.background_list_filter);
        }
        else {
            recyclerView.setBackgroundResource(R.drawable.background_list);
        }
    }

    // Callback functions manual callbacks

    /**
     * Adds this stop point to the bookmarks. Also adds the current state of the filter active flag and
     * all filter settings.
     */
    public void onAddToBookmarks() {
        // Adds the stop only when the static map data knows it, but the filter settings and flag
        // are stored either way.
        if (Log.D)
            Log.d(TAG, "onAddToBookmarks()");

        // Forward stop point.
        UraStopInformationResponse stopPoint = staticMapDataFacade.getStopInfo(stopPointId);
        if (stopPoint != null) {
            BookmarksManager.getManager().addStopPoint(stopPoint);
        }

        // Forward existing filter settings / active flag.
        if (userDefinedFilter != null) {

            // Replace existing filter settings in bookmarks manager.
            BookmarksManager.getManager().removeFilterSettingsForStopPoint(stopPointId);
            BookmarksManager.getManager().addFilters(userDefinedFilter);
        }
        BookmarksManager.getManager().setFiltered(isFiltered, stopPointId);

        // Create toast message for feedback.
        Toast.makeText(getActivity(), getResources().getString(R.string.stop_point_added_to_bookmarks, stopPointName), Toast.LENGTH_LONG)
            .show();
    }

    /**
     * Removes this stop point from the bookmarks. This function might be called even if the stop point has not been
     * part of the bookmarks.
     */
    public void onRemoveFromBookmarks() {
        // Only the stop is removed by id; filter settings stored for it are not touched here.
        if (Log.D)
            Log.d(TAG, "onRemoveFromBookmarks()");

        BookmarksManager.getManager().removeStopPoint(stopPointId);

        // Create toast message for feedback.
        Toast.makeText(getActivity(), getResources().getString(R.string.stop_point_removed_from_bookmarks, stopPointName), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the filter activity with the current filter settings. The changed filter settings returned by the
     * filter activity are consumed by {@link #onActivityResult(int, int, Intent)}.
     */
    public void onFilterStopPoint() {
        // Builds one setting per distinct prediction, copies the on/off state from the user
        // filter, and hands the list to the filter activity.
        if (Log.D)
            Log.d(TAG, "onFilterStopPoint()");

        // Build set of all filter settings from all incoming predictions
        TreeSet<StopPointFilterSetting> filterSettings = new TreeSet<>(StopPointFilterSetting.NAME_DESTINATION_COMPARATOR);
        for (UraPredictionResponse predictionResponse : provider.getUnfilteredPredictions()) {
            filterSettings.add(new StopPointFilterSetting(
                predictionResponse.getLineId(),
                predictionResponse.getLineName(),
                predictionResponse.getDestinationText(),
                stopPointId)
            );
        }

        // Merge the set with the active user defined filter settings.
        if (userDefinedFilter != null) {
            // For each saved setting, a linear search finds the first new setting with the same
            // line name and destination and copies its on/off state. Saved settings without a
            // current prediction are left out of the list sent.
            for (StopPointFilterSetting filterSetting : userDefinedFilter) {

                Iterator<StopPointFilterSetting> iterator = filterSettings.iterator();
                boolean found = false;
                while (iterator.hasNext() && !found) {
                    StopPointFilterSetting settingFromUpdatedSet = iterator.next();
                    if (settingFromUpdatedSet.getLineName().equals(filterSetting.getLineName())
                        && settingFromUpdatedSet.getDestinationText().equals(filterSetting.getDestinationText())) {

                        found = true;
                        settingFromUpdatedSet.setOn(filterSetting.isOn());
                    }
                }
            }
        }

        // Start filter activity with the new list of all different filter settings.
        if (Log.D)
            Log.d(TAG, "onFilterStopPoint() - Putting "
                + filterSettings.size()
                + " filter settings in argument bundle of filter activity.");

        // The list is copied from the TreeSet into an ArrayList so it can be put as a parcelable
        // list extra.
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        Bundle extras = new Bundle(1);
        extras.putParcelableArrayList(
            FilterActivity.ARGUMENT_KEY_FILTER_SETTINGS,
            new ArrayList<>(filterSettings)
        );
        intent.putExtras(extras);

        // The result comes back through onActivityResult, which does not check the request code.
        startActivityForResult(intent, 42);
    }

    /**
     * Turns off all filter options.
     */
    public void onDisableFilterStopPoint() {
        if (Log.D)
            Log.d(TAG, "onDisableFilterStopPoint()");

        // Only the flag is cleared; userDefinedFilter is kept, so the settings are still there for
        // the next filter session.
        isFiltered = false;

        // Only the flag is changed in bookmarks; the stored settings stay for a later re-enable.
        if (BookmarksManager.getManager().isStopPointBookmarked(stopPointId)) {
            // Update filtered status in bookmarks.
            BookmarksManager.getManager().setFiltered(false, stopPointId);
        }

        updateProviderFilter();
        updateFilterUi();
    }

    /**
     * Generates error report containing all information gathered from UI, predictions manager and the response
     * providers for predictions and messages.
     */
    public void onReportError() {
        if (Log.D)
            Log.d(TAG, "onReportError()");

        // The report joins the general information, filtered predictions, filter settings and
        // unfiltered predictions in that order, plus the last request information of both
        // providers.
        ErrorReporter errorReporter = new ErrorReporter(getActivity());
        String report = errorReporter.generalInformation(StopPointFragment.class)
            + filteredPredictionsToString()
            + filterSettingsToString()
            + unfilteredPredictionsToString();
        errorReporter.reportError(report, provider.getLastRequestResponseInformation(),
            messageProvider.getLastRequestResponseInformation());

    }

    /**
     * Helper function creating a string representation of the filter settings.
     */
    private String filterSettingsToString() {

        if (Log.V)
            Log.v(TAG, "filterSettingsToString()");

        // With no filter set, iterating null throws, and the catch writes the exception text into
        // the report instead of failing.
        String description = "Filter Settings:\n";
        try {
            for (StopPointFilterSetting setting : userDefinedFilter) {
                description += "\t" + setting.toString() + "\n";
            }
        }
        catch (Exception e) {
            description += "\tException occurred while compiling list of filter settings: "
                + e.getLocalizedMessage() + "\n";
        }
        description += "\n";
        return description;
    }

    /**
     * Starts the activity to show the stop point on the map.
     */
    public void onShowOnMap() {
        if (Log.D)
            Log.d(TAG, "onShowOnMap()");

        // Create and fire intent
        Intent showOnMapIntent = new Intent(getActivity(), ShowOnMapActivity.class);
        // Passes only the stop id; the map activity builds the rest from its own extras helper.
        showOnMapIntent.putExtras(ShowOnMapActivity.newIntentExtra(stopPointId));
        startActivity(showOnMapIntent);
    }

    /**
     * Click-handler for the Floating Action Button to toggle the visibility of routing options, which are the options
     * 'select start' and 'select destination.
     */
    private void onToggleRoutingOptionsFabClicked() {
        if (Log.D)
            Log.d(TAG, "onToggleRoutingOptionsFabClicked()");

        // Each click flips isFabExpanded, so two clicks go from collapsed to expanded and back.
        if (isFabExpanded) {
            collapseFab();
        }
        else {
            expandFab(
                getResources().getInteger(R.integer.fab_expand_collapse_animation_in_millis)
            );
        }
    }

    /**
     * The duration is set on each call because setupExpandedFab uses an instant duration and the
     * click uses the normal one.
     */
    private void expandFab(int duration) {
        if (Log.D)
            Log.d(TAG, "expandFab");

        // The buttons must be visible first, since a finished collapse left them GONE and the
        // animation alone does not show them.
        setExpandedFabVisibility(View.VISIBLE);
        expandAnimation.setDuration(duration);
        expandAnimation.start();
        isFabExpanded = true;
        toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_close_fab);
    }

    /**
     * The state and icon change right away, while the buttons are only set to GONE by the
     * animation-end listener.
     */
    private void collapseFab() {
        if (Log.D)
            Log.d(TAG, "collapseFab");

        collapseAnimation.start();
        isFabExpanded = false;
        toggleRoutingOptionsFabView.setImageResource(R.drawable.ic_start_routing_fab);
    }

    /**
     * Selects this stop as start (true) or destination (false) of a journey request.
     */
    private void startRouting(boolean startRouting) {
        // Needs a stop id and its static stop info; if either is missing it only logs an error and
        // starts nothing.
        if (Log.V)
            Log.v(TAG, "startRouting()");

        UraStopInformationResponse stopInfoResponse = null;

        if (stopPointId != null) {
            // Get stop information for this stop point id from the static map data facade.
            stopInfoResponse = staticMapDataFacade.getStopInfo(stopPointId);
        }
        else {
            if (Log.E)
                Log.e(TAG, "Can't find stopId of selected marker in markerToStopIdMap.");
        }

        if (stopInfoResponse != null) {
            // Start HomeActivity with intent information to select the stop as start or destination of a journey request.
            Stop stop = Stop.fromStopInfo(stopInfoResponse);

            // HomeActivity receives the stop plus a flag: true selects it as journey start, false
            // as destination.
            Intent startIntent = new Intent(getActivity(), HomeActivity.class);
            startIntent.setAction(Intent.ACTION_VIEW);
            startIntent.putExtras(HomeActivity.newLocationSelectionExtras(stop, startRouting));
            startActivity(startIntent);
        }
        else {
            if (Log.E)
                Log.e(TAG, "Can't find stopInfo for stopId " + stopPointId + " in StaticMapDataFacadeSync.");
        }
    }

    /**
     * Notifies the listener about the active state of the filter menu item.
     */
    private void setFilterItemActive(boolean active) {
        // listener is set in onAttach, so this must only run while the fragment is attached.
        if (Log.V)
            Log.v(TAG, "onFilterActiveChanged() - isActive: " + active);

        // Notify listener
        listener.onFilterActiveChanged(active);
    }

    /**
     * Only a StopPointActivity host gets the call; with any other host, or none after detach, it
     * does nothing.
     */
    private void setEnabledFilterItem(boolean enabled) {
        if (Log.V)
            Log.v(TAG, "setEnabledFilterItem() - isEnabled: " + enabled);

        // Notify activity
        FragmentActivity activity = getActivity();
        if (activity instanceof StopPointActivity) {
            ((StopPointActivity)activity).setEnabledFilterItem(enabled);
        }
    }

    // Listener interfaces

    /**
     * Must be implemented by active activity.
     */
    public interface OnFilterActiveChangedListener {

        /**
         * Called by this fragment, whenever the state of the filter changes.
         */
        void onFilterActiveChanged(boolean isActive);
    }

    // UraMessageResponseProviderListener

    @Override
    public void onUpdateDisplayedMessages() {

        // Read messages from message response provider and display them.
        if (getActivity() != null) {
            int bufferSize = 1024;
            StringBuilder messageBuilder = new StringBuilder(bufferSize);
            Iterator<UraFlexibleMessageResponse> iterator = messageProvider.getDisplayedMessages().iterator();
            while (iterator.hasNext()) {
                UraFlexibleMessageResponse message = iterator.next();
                messageBuilder.append(message.getMessageText());

                // The separator goes only between texts: messages a, b and c give "a", separator,
                // "b", separator, "c".
                if (iterator.hasNext()) {
                    messageBuilder.append(getResources().getString(R.string.message_separator));
                }
            }
            String messageText = messageBuilder.toString();

            predictionViewModel.updateMessageAttributes(messageText);
        }
    }

    /**
     * An empty message list leaves the messages already shown untouched.
     */
    @Override
    public void onReceiveEmptyMessageList() {

    }

    /**
     * position is used directly as an index into the filtered predictions, the same list
     * onUpdateData passes to the view model.
     */
    @Override protected void onEntryItemClick(final int position) {

        // Show trip information.
        UraPredictionResponse prediction = provider.getFilteredPredictions().get(position);
        // The trip screen gets the trip id as a string, the line, type, destination, visit number,
        // this stop and the low-floor value of the clicked departure.
        Intent tripIntent = new Intent(getActivity(), TripActivity.class);
        tripIntent.putExtras(
            TripActivity.newIntentExtras(
                String.valueOf(prediction.getTripId()),
                prediction.getLineName(),
                prediction.getStopPointType(),
                prediction.getDestinationText(),
                prediction.getVisitNumber(),
                stopPointId,
                prediction.getLowFloorVehicle())
        );
        startActivity(tripIntent);
    }

    /**
     * These overrides only delegate to the base class and add no behaviour of their own.
     */
    @Override
    public void onFinishProcessingUraQuery() {
        super.onFinishProcessingUraQuery();
    }

    @Override
    public void onFailWithoutUraServer() {
        super.onFailWithoutUraServer();
    }

    @Override
    public void onFailWithoutInternetConnection() {
        super.onFailWithoutInternetConnection();
    }

    @Override
    public void onFailWithUnknownException(Exception exception) {
        super.onFailWithUnknownException(exception);
    }

    @Override
    public void onFailGettingResponse() {
        super.onFailGettingResponse();
    }

    @Override
    protected void startFetchingData() {
        // A null stop type still fetches, while individual modality stops never fetch predictions.
        if (stopPointType == null || !Modalities.isIndividual(stopPointType))
            super.startFetchingData();
    }

    @Override
    public void onItemClick(final int position) {
        super.onItemClick(position);
    }

    /**
     * Helper class to implement the user defined filter set as a predicate.
     */
    class FilterSettingsPredicate implements Predicate<UraPredictionResponse> {

        /**
         * Holds the settings list passed in, so later changes to that list also change the filter
         * result.
         */
        private ArrayList<StopPointFilterSetting> settings = new ArrayList<>();

        public FilterSettingsPredicate(ArrayList<StopPointFilterSetting> settings) {
            this.settings = settings;
        }

        /**
         * The first setting with the same line name and destination decides: an 'off' setting
         * hides the prediction, an 'on' one shows it.
         */
        @Override
        public boolean apply(UraPredictionResponse prediction) {
            // Search according line and destination text.
            for (StopPointFilterSetting setting : settings) {
                if (setting.getLineName().equals(prediction.getLineName()) &&
                    setting.getDestinationText().equals(prediction.getDestinationText())
                ) {
                    // Return state of filter setting.
                    return setting.isOn();
                }
            }

            // If no matching filter setting was found, filtering is counterproductive.
            return true;
        }
    }
}

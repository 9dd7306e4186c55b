/*
 * Hosts a journey search screen made of three child fragments: search settings, a results list and
 * a search history. It relays callbacks between them as their listener, so that a search started
 * in the settings reaches the results list and a finished query is reported back to the settings.
 * A header that holds the settings slides out of view as the results list scrolls down and slides
 * back in at the top; its animations are built once the layout has been measured. When the start
 * or destination is the device position, the fragment starts an address lookup service, and an
 * inner receiver writes the returned address into the results model.
 */
package de.quavatra.realtime.app.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.m4b.maps.model.LatLng;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.OnSwipeNavigationListener;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import de.quavatra.realtime.app.service.FetchAddressIntentService;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.response.data.Address;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.MyLocation;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.OnJourneyQueryStartedListener;

/**
 * This Fragment handles a complete journey search UI. It handles the other journey fragments and takes care of their
 * communications and switchings.
 */
public class JourneySearchFragment extends SwipeNavigationFragment implements
        OnSwipeNavigationListener,
        JourneySearchHistoryFragment.OnSearchHistoryItemActionListener,
        JourneySearchResultsFragment.JourneySearchResultsFragmentListener,
        JourneySearchSettingsFragment.OnSearchSettingsChangedListener,
        OnJourneyQueryStartedListener {

    /**
     * Prefix for the tags below and the log tag; the tags let the child fragment manager find the
     * same child fragments again when the view is recreated.
     */
    private static final String TAG = JourneySearchFragment.class.getName();

    /**
     * Duration used for header slides caused by scrolling or a new search; calls that need an
     * instant change pass 0 instead.
     */
    private static final long ANIMATION_DURATION_MILLIS = 500L;

    private static final String JOURNEY_SETTINGS_FRAGMENT_TAG = TAG + ".JOURNEY_SETTINGS_FRAGMENT_TAG";
    private static final String JOURNEY_SEARCH_RESULTS_FRAGMENT_TAG = TAG
            + ".JOURNEY_SEARCH_RESULTS_FRAGMENT_TAG";
    private static final String JOURNEY_SEARCH_HISTORY_FRAGMENT_TAG = TAG
            + ".JOURNEY_SEARCH_HISTORY_FRAGMENT_TAG";

    /**
     * The hosting activity, cast in onCreateView, so the activity must implement this interface or
     * a ClassCastException is thrown there.
     */
    private OnJourneySearchFragmentResumeListener onResumeListener;

    private JourneySearchSettingsFragment journeySearchSettingsFragment;
    private JourneySearchResultsFragment journeySearchResultsFragment;
    private JourneySearchHistoryFragment journeySearchHistoryFragment;

    /**
     * The settings header. Its measured height is both the slide distance of the animations and
     * the scroll threshold in onListScroll.
     */
    private FrameLayout settingsBackgroundLayout;

    /* Whether the header with settings is currently hidden */
    private boolean isSettingsHidden = false;

    /**
     * Kept in a field so the same instance can be removed again, once animations are built or when
     * the fragment pauses.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    /**
     * Both sets stay null until the first global layout pass after resume; hideSettings checks for
     * this before starting.
     */
    private AnimatorSet hideSettingsAnimation;
    private AnimatorSet showSettingsAnimation;

    private ViewGroup root;

    /**
     * Created in onCreateView and passed with every address lookup request so the service can hand
     * its result back to this fragment.
     */
    private AddressResultReceiver resultReceiver;
    /**
     * Tells the receiver whether the next looked-up address belongs to the start (true) or the
     * destination (false); it is read when the result arrives, so the value from the latest
     * request applies.
     */
    private Boolean isMyLocationStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Log.D) Log.d(TAG, "onCreateView()");

        // The child fragments are set up before settingsBackgroundLayout is looked up;
        // setUpFragments only needs root, which is inflated just below.
        super.onCreateView(inflater, container, savedInstanceState);

        // main container view for all fragments
        root = (ViewGroup) inflater.inflate(R.layout.fragment_route, container, false);

        onResumeListener = (OnJourneySearchFragmentResumeListener) getActivity();

        setUpFragments();

        settingsBackgroundLayout =
                (FrameLayout) root.findViewById(R.id.fragment_journey_settings_background);

        // The Handler is bound to the thread running onCreateView, the main thread, so
        // onReceiveResult runs there and may touch views and models directly.
        resultReceiver = new JourneySearchFragment.AddressResultReceiver(new Handler());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Log.D) Log.d(TAG, "onResume()");
        // Listeners are registered on every resume and removed again in onPause, so the layout
        // listener and the history callback are only active while the fragment is in the
        // foreground.
        registerListeners();
        // The history button state is recomputed on each resume because history entries may have
        // been added or removed while the fragment was paused.
        handleHistoryButton();
    }

    /**
     * register listener after fragment was resumed
     */
    private void registerListeners() {
        // Hands this fragment to the activity each time it resumes, so the activity can talk to
        // the current instance.
        onResumeListener.onJourneySearchFragmentResume(JourneySearchFragment.this);

        // Header animation is switched on or off per configuration through a boolean resource;
        // with it off, the header never slides.
        if (getResources().getBoolean(R.bool.animate_journey_settings)) {
            registerAnimateSettingsListeners();
        }

        // register listener to show History Fragment after pressing history button
        if (journeySearchHistoryFragment != null) {
            journeySearchHistoryFragment.setListener(JourneySearchFragment.this);
        }
    }

    /**
     * setup animation for journey settings.
     */
    private void registerAnimateSettingsListeners() {
        if (Log.D) Log.d(TAG, "registerAnimateSettingsListeners()");
        // A global layout callback is used because the header's measured height is still 0 until
        // the view has been laid out; the callback is the first point where the animation
        // distances are known.
        this.onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (journeySearchResultsFragment != null) {
                    // Gives the results list a header item as tall as the settings header, so the
                    // first result is not covered by it.
                    journeySearchResultsFragment.setHeaderItemHeight(
                            settingsBackgroundLayout.getMeasuredHeight());
                }
                initializeAnimations();
                initializeSettingsState();
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(this.onGlobalLayoutListener);
    }

    /**
     * Construct animations that slide a layout out of the view. The layout's height is required to
     * set the correct end state for the animation, so don't call this method before the view is
     * displayed!
     */
    private void initializeAnimations() {
        if (Log.D) Log.d(TAG, "initializeAnimations()");
        createAnimations();
        // Removing the listener here makes animation setup run only once per resume, although
        // global layout events keep firing on every later layout change.
        removeOnGlobalLayoutListener();
    }

    /**
     * Construct animations that slide the current layout out of the view.
     */
    private void createAnimations() {
        if (Log.D) Log.d(TAG, "createAnimations()");
        // Example: with a measured height of 120 px, the show animation moves translationY from
        // -120 to 0 and the hide animation moves it from 0 to -120, so the header ends just above
        // the visible area.
        final float settingsHeight = settingsBackgroundLayout.getMeasuredHeight();

        showSettingsAnimation = new AnimatorSet();
        showSettingsAnimation.playTogether(ObjectAnimator.ofFloat(settingsBackgroundLayout,
                "translationY", -settingsHeight, 0));

        hideSettingsAnimation = new AnimatorSet();
        hideSettingsAnimation.playTogether(ObjectAnimator.ofFloat(settingsBackgroundLayout,
                "translationY", 0, -settingsHeight));
    }

    /**
     * Initialize state variables of the settings. When the first item occurs after the settings,
     * the settings should be hidden right away. Otherwise, the settings should be showed explicitly
     * to the user.
     */
    private void initializeSettingsState() {
        if (Log.D) Log.d(TAG, "initializeSettingsState()");
        if (journeySearchResultsFragment != null) {
            if (!journeySearchResultsFragment.isHeaderItemVisible()) {
                // A duration of 0 puts the header in its end position at once, so the first layout
                // already matches the list's scroll position without a visible slide.
                hideSettings(0L);
            } else {
                showSettings(0);
            }
        }
    }

    private void handleHistoryButton() {
        // The button is offered only when the history is hidden and has at least one entry; if the
        // history is already on screen, the button would have nothing to do.
        boolean showHistoryButton =
                journeySearchHistoryFragment.isHidden()
                        && journeySearchHistoryFragment.hasSearchHistory();

        journeySearchSettingsFragment.changeHistoryButtonState(showHistoryButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.D) Log.d(TAG, "onPause()");
        unregisterListeners();
    }

    private void unregisterListeners() {
        if (Log.D) Log.d(TAG, "unregisterListeners()");
        // The layout listener must not outlive the view; if it were left registered, later layouts
        // would rebuild the animations after the fragment is paused.
        removeOnGlobalLayoutListener();
        if (journeySearchHistoryFragment != null) {
            journeySearchHistoryFragment.setListener(null);
        }
    }

    private void removeOnGlobalLayoutListener() {
        if (Log.D) Log.d(TAG, "removeOnGlobalLayoutListener()");
        // Before API level 16 only the older removeGlobalOnLayoutListener method exists; the newer
        // name is used from API 16 on.
        if (Build.VERSION.SDK_INT < 16) {
            root.getViewTreeObserver().removeGlobalOnLayoutListener(this.onGlobalLayoutListener);
        } else {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this.onGlobalLayoutListener);
        }
    }

    /**
     * helper method, prepare all fragments for usage.
     */
    private void setUpFragments() {
        if (Log.D) Log.d(TAG, "createFragments()");

        // Settings and history are set up first; the results fragment must exist before the check
        // below reads its model.
        setupSettingsFragment();
        setupSearchHistoryFragment();
        setupSelectionFragment();

        // With no journeys in the results model, there is nothing to list, so the history takes
        // the results' place as the starting view.
        if (journeySearchResultsFragment.getModel().getJourneyCount() == 0) {
            hideFragment(journeySearchResultsFragment);
            showSearchHistoryFragment(journeySearchHistoryFragment);
        }
    }

    /**
     * helper method, prepare the journey settings fragment for usage.
     */
    private void setupSettingsFragment() {

        if (Log.D) Log.d(TAG, "setupSettingsFragment()");

        // only set up the fragment if the layout has an area for it
        if (root.findViewById(R.id.fragment_journey_settings) != null) {
            // A null field means this fragment has never created the child; otherwise the view is
            // being recreated and the existing child is fetched back by its tag instead of
            // building a fresh one.
            if (journeySearchSettingsFragment == null) {
                journeySearchSettingsFragment = new JourneySearchSettingsFragment();

                // If arguments were supplied to this fragment, send them to the settings fragment.
                if (getArguments() != null) {
                    // The settings fragment receives this fragment's own arguments as they stand,
                    // so callers can preset the search through them.
                    journeySearchSettingsFragment.setArguments(getArguments());
                }
            } else {
                journeySearchSettingsFragment =
                        (JourneySearchSettingsFragment) getChildFragmentManager().findFragmentByTag(
                                JOURNEY_SETTINGS_FRAGMENT_TAG);
            }

            // replace puts the child into the container of the newly inflated view, and it also
            // works when the same child was attached to a previous view.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_journey_settings, journeySearchSettingsFragment,
                            JOURNEY_SETTINGS_FRAGMENT_TAG).commit();
        }
    }

    /**
     * helper method, prepare the list of selection results for usage.
     */
    public void setupSelectionFragment() {

        if (Log.D) Log.d(TAG, "setupSelectionFragment()");

        // only set up the fragment if the layout has an area for it
        if (root.findViewById(R.id.fragment_journey_selection) != null) {
            if (journeySearchResultsFragment == null) {
                // we have to create a new one from scratch
                journeySearchResultsFragment = JourneySearchResultsFragment.newInstance();
            } else {
                // serve the old one from the fragment manager
                journeySearchResultsFragment =
                        (JourneySearchResultsFragment)
                                getChildFragmentManager().findFragmentByTag(
                                        JOURNEY_SEARCH_RESULTS_FRAGMENT_TAG);
            }

            // commitAllowingStateLoss lets this transaction go through even after the activity has
            // saved its state, where commit would throw; a transaction made then may be lost on
            // restore.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_journey_selection, journeySearchResultsFragment,
                            JOURNEY_SEARCH_RESULTS_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    /**
     * Setup the last search history by creating a search history fragment.
     */
    private void setupSearchHistoryFragment() {

        if (Log.D) Log.d(TAG, "setupSearchHistoryFragment()");

        // Determine if a history fragment does already exist. If yes, use the existing one.

        if (root.findViewById(R.id.fragment_search_history) != null) {

            // Same reuse rule as the other children: create on first setup, otherwise look up the
            // existing instance by tag.
            if (journeySearchHistoryFragment == null) {
                // we have to create a new one from scratch
                journeySearchHistoryFragment = JourneySearchHistoryFragment.newInstance();

            } else {
                // serve the old one from the fragment manager
                journeySearchHistoryFragment =
                        (JourneySearchHistoryFragment)
                                getChildFragmentManager().findFragmentByTag(
                                        JOURNEY_SEARCH_HISTORY_FRAGMENT_TAG);
            }

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_search_history, journeySearchHistoryFragment,
                            JOURNEY_SEARCH_HISTORY_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    /**
     * make the list of history searches visible
     */
    private void showSearchHistoryFragment(JourneySearchHistoryFragment historyFragment) {

        // refresh the data
        historyFragment.refreshData();
        // change the state of the history button
        if (journeySearchSettingsFragment != null) {
            // The history list is about to be visible, so the button that opens it is switched
            // off.
            journeySearchSettingsFragment.changeHistoryButtonState(false);
        }

        showFragment(historyFragment);
    }

    /**
     * Shows an already added child with a fade; it does not add the fragment, so the child must
     * have been set up before.
     */
    private void showFragment(Fragment targetFragment) {
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .show(targetFragment).commitAllowingStateLoss();
    }

    /**
     * Counterpart of showFragment: hides the child with a fade while keeping it in the fragment
     * manager and its state.
     */
    private void hideFragment(Fragment targetFragment) {
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .hide(targetFragment).commitAllowingStateLoss();
    }

    /* If the user scrolls up at the top of the result list, consider showing the header */
    @Override
    public void onListScroll(int firstVisibleItem, int scrollY) {
        if (Log.V) Log.v(TAG, "onListScroll()");

        if (settingsBackgroundLayout != null) {
            // scroll down
            boolean doHide = !isSettingsHidden && scrollY > 0 && firstVisibleItem >=
                    settingsBackgroundLayout.getMeasuredHeight();

            // top reached ?
            boolean doShow = isSettingsHidden && scrollY <= 0 && firstVisibleItem <=
                    settingsBackgroundLayout.getMeasuredHeight();

            // The isSettingsHidden checks above mean each slide starts once per change of state,
            // not on every scroll event.
            if (doHide) {
                hideSettings(ANIMATION_DURATION_MILLIS);
            } else if (doShow) {
                showSettings(ANIMATION_DURATION_MILLIS);
            }
        }
    }

    /**
     * Hide the header by starting an animation that is displayed for a certain duration.
     */
    private void hideSettings(long duration) {
        if (Log.D) Log.d(TAG, "hideSettings");

        // Before the first layout pass no animations exist yet, so hiding is skipped and the flag
        // keeps its value.
        if (hideSettingsAnimation == null) {
            return;
        }

        // The flag is set before the animation runs, so scroll events that arrive during the slide
        // do not start the same animation again.
        isSettingsHidden = true;

        this.hideSettingsAnimation.setDuration(duration);
        this.hideSettingsAnimation.start();
    }

    /**
     * Show the header by starting an animation that is displayed for a certain duration.
     */
    private void showSettings(long duration) {
        if (Log.D) Log.d(TAG, "showSettings");

        isSettingsHidden = false;

        // The same AnimatorSet is reused each time, so its duration is set again before every
        // start.
        showSettingsAnimation.setDuration(duration);
        showSettingsAnimation.start();
    }

    /**
     * A new route should be searched for the current start and destination settings. Request the
     * new search results.
     */
    @Override
    public void onStartNewSearch() {
        if (Log.D) Log.d(TAG, "onStartNewSearch()");

        /* Move to the top of the result list */
        moveResultListToTop(ANIMATION_DURATION_MILLIS);

        Location startLocation = journeySearchSettingsFragment.getStartLocation();
        Location destinationLocation = journeySearchSettingsFragment.getDestinationLocation();

        // A known device position means any MyLocation endpoint can be resolved to an address
        // first; the base journey is filled before the search starts.
        if (journeySearchSettingsFragment.getCurrentPosition() != null) {
            setStartInBaseLocation();
            setDestinationInBaseLocation();
            onStartSearch();
        } else if ((startLocation instanceof MyLocation || destinationLocation instanceof MyLocation)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.no_gps_title);
            builder.setMessage(R.string.no_gps_message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } else {
            onStartSearch();
        }
    }

    @Override
    public void onStartSearch() {
        if (Log.D) Log.d(TAG, "onStartSearch()");
        journeySearchSettingsFragment.onStartSearch();
    }

    @Override
    public void onFinishSearch() {
        if (Log.D) Log.d(TAG, "onFinishSearch()");
        // The model takes over the new start and destination before the settings fragment is told
        // the search has finished.
        journeySearchResultsFragment.getModel().updateStartAndDestination();
        if (journeySearchSettingsFragment != null) {
            journeySearchSettingsFragment.onFinishSearch();
        }
    }

    @Override
    public boolean isSwipedIn() {
        return super.isSwipedIn();
    }

    @Override
    public Ura3JourneyQuery getSearchSettings() {
        if (Log.V) Log.v(TAG, "getSearchSettings()");
        // Query parameters are owned by the settings fragment; this fragment only passes them
        // along.
        return journeySearchSettingsFragment.getJourneyQuery();
    }

    @Override
    public void onSwipeOut() {
        if (Log.V) Log.v(TAG, "onSwipeOut()");
        if (journeySearchSettingsFragment != null) {
            // Both children are told about the swipe; either may be null if the layout had no
            // container for it.
            journeySearchSettingsFragment.onSwipeOut();
        }
        if (journeySearchResultsFragment != null) {
            journeySearchResultsFragment.onSwipeOut();
        }
    }

    @Override
    public void onSwipeIn() {
        if (Log.V) Log.v(TAG, "onSwipeIn()");
        if (journeySearchResultsFragment != null) {
            journeySearchResultsFragment.onSwipeIn();
        }
        // The history only hears about the swipe while it is on screen, so a hidden history does
        // no work.
        if (journeySearchHistoryFragment != null && journeySearchHistoryFragment.isVisible()) {
            journeySearchHistoryFragment.onSwipeIn();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // JourneySearch Query Communication
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void startQuery(Ura3JourneyQuery searchSettings) {
        if (Log.V) Log.v(TAG, "startQuery()");
        if (journeySearchResultsFragment != null) {
            // Forwards the query from the settings to the results list, which runs the search.
            journeySearchResultsFragment.startSearch(searchSettings);
        }
    }

    @Override
    public void onQueryFinished() {
        // Unlike onFinishSearch, this path only informs the settings fragment and does not update
        // the results model.
        if (Log.V) Log.v(TAG, "onFinishSearch()");
        if (journeySearchSettingsFragment != null) {
            journeySearchSettingsFragment.onFinishSearch();
        }
    }

    @Override
    public void stopQuery() {
        if (Log.V) Log.v(TAG, "stopQuery()");
        journeySearchResultsFragment.cancelSearch();
    }

    /**
     * A null location is replaced by MyLocation, so a missing start means "start at the device
     * position".
     */
    public void setStartLocation(Location location) {

        if (location != null) {
            journeySearchSettingsFragment.setStartLocation(location, true);
        } else {
            journeySearchSettingsFragment.setStartLocation(new MyLocation(), true);
        }

        // Duration 0 brings the header and list top back at once, so the new start is in view.
        moveResultListToTop(0L);
    }

    public void setDestinationLocation(Location location) {

        // Same rule as for the start: null becomes MyLocation.
        if (location != null) {
            journeySearchSettingsFragment.setDestinationLocation(location, true);
        } else {
            journeySearchSettingsFragment.setDestinationLocation(new MyLocation(), true);
        }

        moveResultListToTop(0L);
    }

    public void resetTimeSettings() {
        if (Log.D) Log.d(TAG, "resetTimeSettings()");

        journeySearchSettingsFragment.resetTimeSettings();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // JourneySearch Query Communication
    //////////////////////////////////////////////////////////////////////////////////

    public void triggerQuery() {
        if (Log.D) Log.d(TAG, "triggerQuery()");

        // Asks the settings fragment to start the journey query after resume, as its method name
        // says; the query itself is run by that fragment.
        journeySearchSettingsFragment.triggerJourneyQueryAfterResume();
    }

    /**
     * Scroll the list to the top in order to display the search result.
     */
    private void moveResultListToTop(long duration) {
        if (Log.V) Log.v(TAG, "moveResultListToTop()");
        // If the header is already visible, the list is left where it is; otherwise the list jumps
        // to the top and the header slides back in.
        if (isSettingsHidden) {
            journeySearchResultsFragment.scrollToTop();
            showSettings(duration);
        }
    }

    /* Forward activity results to the results fragment */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded because the results fragment may have started the activity that
        // returns here.
        super.onActivityResult(requestCode, resultCode, data);
        if (journeySearchResultsFragment != null) {
            journeySearchResultsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // JourneySearchResultsListener Implementation
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSortingModeChange(String sortingMode) {

        // Sorting changes coming from the settings are passed straight to the results list.
        if (Log.D) Log.d(TAG, "onSortingModeChange() - sortingMode: " + sortingMode);

        if (journeySearchResultsFragment != null) {
            journeySearchResultsFragment.changeSortingMode(sortingMode);
        }
    }

    @Override
    public void onQuerySettingsChange(Ura3JourneyQuery searchSettings) {
        if (Log.V) Log.v(TAG, "setSearchSettings()");

        if (this.journeySearchResultsFragment != null) {
            this.journeySearchResultsFragment.onQuerySettingsChange(searchSettings);
        }
    }

    @Override
    public void onShowHistories() {

        if (Log.D) Log.d(TAG, "onShowHistories()");

        // History and results share the screen area, so the results are hidden before the history
        // fades in.
        hideFragment(journeySearchResultsFragment);
        showSearchHistoryFragment(journeySearchHistoryFragment);

        // Clearing the last search settings and hiding the outdated notice leaves no stale search
        // state behind while the history is shown.
        journeySearchResultsFragment.getModel().setLastSearchSettings(null);
        // hide the notice
        journeySearchResultsFragment.hideOutdatedNotice();
    }

    @Override
    public void onReadyToTriggerJourneyQuery() {
        // The query is about to run, so the results list replaces the history on screen.
        changeUiToShowResults();
    }

    @Override
    public void onPicksButtonClick() {
        // Data is reloaded only while the history is visible; a hidden history refreshes when it
        // is shown again.
        if (journeySearchHistoryFragment.isVisible()) {
            journeySearchHistoryFragment.refreshData();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Activity Communications to Query Data from Fragments
    //////////////////////////////////////////////////////////////////////////////////

    public String onReportError() {

        if (Log.D) Log.d(TAG, "onReportError()");

        // The report is the settings fragment's text followed directly by the results fragment's
        // text, with no separator added here.
        String errorReport = journeySearchSettingsFragment.onReportError();

        if (journeySearchResultsFragment != null) {
            errorReport += journeySearchResultsFragment.onReportError();
        }

        return errorReport;
    }

    public void setStartInBaseLocation() {
        if (journeySearchSettingsFragment != null) {
            Location startLocation = journeySearchSettingsFragment.getStartLocation();

            // A MyLocation start is sent to the address service for lookup and written into the
            // base journey later by the receiver; any other location goes straight into the base
            // journey.
            if (startLocation instanceof MyLocation) {
                startReceiveAddressIntentService(journeySearchSettingsFragment.getCurrentPosition());
                // The flag is set after the service is started; this still works because the
                // result is delivered later through the main-thread Handler.
                isMyLocationStart = true;
            } else if (journeySearchResultsFragment != null) {
                journeySearchResultsFragment.getModel().getBaseJourney().setStartLocation(startLocation);
            }
        }
    }

    public void setDestinationInBaseLocation() {
        if (journeySearchSettingsFragment != null) {
            Location destinationLocation = journeySearchSettingsFragment.getDestinationLocation();

            // Mirrors setStartInBaseLocation for the destination: MyLocation is looked up, any
            // other location is stored at once as the end location.
            if (destinationLocation instanceof MyLocation) {
                startReceiveAddressIntentService(journeySearchSettingsFragment.getCurrentPosition());
                isMyLocationStart = false;
            } else if (journeySearchResultsFragment != null) {
                journeySearchResultsFragment.getModel().getBaseJourney().setEndLocation(destinationLocation);
            }
        }
    }

    protected void startReceiveAddressIntentService(Location currentPosition) {
        // The service receives a LatLng built from the position, together with the receiver it
        // must answer through.
        LatLng latLng = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, latLng);
        getActivity().startService(intent);
    }

    @Override
    public void OnSearchHistoryItemClick(JourneySearchPreset item) {

        if (Log.D) Log.d(TAG, "OnSearchHistoryItemClick()");

        // Start and destination come from the chosen history entry; each setter turns null into
        // MyLocation and resets the list to the top.
        setStartLocation(item.getStart());
        setDestinationLocation(item.getDestination());
        setStartLocation(item.getStart());
        setDestinationLocation(item.getDestination());

        // Time settings are reset before the query runs, so a reused entry searches from current
        // times, not from the times in force before.
        resetTimeSettings();
        triggerQuery();

        // The history is hidden and the results are shown right away, while the query is already
        // on its way.
        changeUiToShowResults();
    }

    public void changeUiToShowResults() {

        // switch the ui back to show the results
        setupSelectionFragment();

        if (journeySearchHistoryFragment != null) {
            hideFragment(journeySearchHistoryFragment);
        }

        if (journeySearchSettingsFragment != null) {
            // Once results are on screen, the button that opens the history is switched on.
            journeySearchSettingsFragment.changeHistoryButtonState(true);
        }

        showFragment(journeySearchResultsFragment);
    }

    public void changeUiToEmptySearchHistory() {

        // Reloads the history, now empty, and switches off its button because there is nothing to
        // show.
        if (journeySearchHistoryFragment != null) {
            journeySearchHistoryFragment.refreshData();
        }
        //if there is no search history, turn off the history button
        if (journeySearchSettingsFragment != null) {
            journeySearchSettingsFragment.changeHistoryButtonState(false);
        }
    }

    /**
     * Implemented by the hosting activity; onJourneySearchFragmentResume is called on every resume
     * with the resumed fragment.
     */
    public interface OnJourneySearchFragmentResumeListener {

        void onJourneySearchFragmentResume(JourneySearchFragment fragment);
    }

    /**
     * An inner, non-static class, so it can reach this fragment's results fragment and
     * isMyLocationStart when a result comes in.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result code is not checked; the address is read from the bundle as a
            // Serializable under the service's result key.
            Address address = (Address) resultData.getSerializable(FetchAddressIntentService.RESULT_DATA_KEY);
            if (journeySearchResultsFragment != null) {
                // isMyLocationStart decides whether the address becomes the start or the end of
                // the base journey.
                if (isMyLocationStart) {
                    journeySearchResultsFragment.getModel().getBaseJourney().setStartLocation(address);
                } else {
                    journeySearchResultsFragment.getModel().getBaseJourney().setEndLocation(address);
                }
                // After either endpoint changes, the model is told to update its start and
                // destination from the base journey.
                journeySearchResultsFragment.getModel().updateStartAndDestination();
            }
        }
    }
}

/*
 * Shows one journey's details in a header fragment and a list fragment, and keeps them current
 * while the screen is visible. The journey comes from the intent extras on first creation or from
 * saved state on recreation. Each onResume recomputes the tracking flag from the bookmark store,
 * starts a one-time download and registers the update-service, heartbeat and bookmark listeners,
 * which onPause cancels and removes again. Downloaded and pushed updates both end in
 * onJourneyUpdateReceived and then setJourney, which hands the journey to both fragments, while
 * failures attach a display message to the journey. Bookmark changes for the same uuid and the
 * header's toggle drive isTracking, which sets the title and the header's state.
 */
package de.quavatra.realtime.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.fragment.JourneyDetailsFragment;
import de.quavatra.realtime.app.fragment.JourneyDetailsHeaderFragment;
import de.quavatra.realtime.app.model.JourneyAlternativeArgs;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListener;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListenerAdapter;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.ura.query.Ura3JourneyUpdateQuery;
import de.quavatra.realtime.app.ura.response.Ura3GsonResponseParser;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.TextMessage;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.HeartBeatGenerator;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.ToastHelper;
import de.quavatra.realtime.app.util.Ura3AppClient;
import de.quavatra.realtime.app.util.Ura3AppClientListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import static de.quavatra.realtime.app.util.Log.D;
import static de.quavatra.realtime.app.util.Log.E;
import static de.quavatra.realtime.app.util.Log.V;
import static de.quavatra.realtime.app.util.Log.W;

/**
 * The overridden addJourneyToBookmarks and removeJourneyFromBookmarks below are the entry points
 * for toggling the bookmark, and onHeartBeat receives the periodic clock ticks.
 */
public class JourneyDetailsActivity extends ActionItemBaseActivity implements JourneyDetailsHeaderFragment.OnToggleJourneyBookmarkStateListener, HeartBeatGenerator.HeartBeatListener {

    /**
     * Prefixes every extra and state key below, so the keys are tied to this class's fully
     * qualified name.
     */
    private static final String TAG = JourneyDetailsActivity.class.getName();

    // region Extra Keys
    public static final String EXTRA_KEY_JOURNEY = TAG + ".EXTRA_KEY_JOURNEY";
    /**
     * Read in readExtras; when it is missing an error is logged and startTracking stays false.
     * When true, first creation bookmarks the journey.
     */
    public static final String EXTRA_KEY_START_TRACKING = TAG + ".EXTRA_KEY_START_TRACKING";
    /**
     * A non-null value marks the shown journey as an alternative to the bookmarked journey with
     * this uuid. It changes the header, the title, up navigation and how bookmarking works.
     */
    public static final String EXTRA_KEY_SELECTED_JOURNEY_UUID = TAG + ".EXTRA_KEY_SELECTED_JOURNEY_UUID";
    /**
     * Neither newIntentExtras helper writes this key, so callers add it themselves. The uuids are
     * stored as alternatives only when the journey is bookmarked fresh.
     */
    public static final String EXTRA_KEY_ALTERNATIVE_JOURNEY_UUIDS = TAG + ".EXTRA_KEY_ALTERNATIVE_JOURNEY_UUIDS";
    // endregion

    // region StateKeys
    private static final String JOURNEY_DETAILS_HEADER_FRAGMENT_TAG = TAG + ".JOURNEY_DETAILS_HEADER_FRAGMENT_TAG";
    /**
     * Fragment tags let findFragments get back the fragments that the fragment manager recreates
     * after a configuration change.
     */
    private static final String JOURNEY_DETAILS_RECYCLER_FRAGMENT_TAG = TAG + ".JOURNEY_DETAILS_RECYCLER_FRAGMENT_TAG";
    /**
     * Holds the latest journey, including received updates, across recreation.
     */
    private static final String JOURNEY_STATE_KEY = TAG + ".JOURNEY_STATE_KEY";
    // endregion

    // region Listeners
    private final BookmarksManagerListener bookmarksListener = new BookmarksManagerListenerAdapter() {
        @Override
        public void onJourneyAdded(int position, JourneyBookmark journey) {
            if (V) Log.v(TAG, "bookmarksListener.onJourneyAdded()");
            // Addition is matched against the journey currently shown. The null check covers an
            // activity started without a journey extra.
            if (JourneyDetailsActivity.this.journey != null && journey.getUuid().equals(JourneyDetailsActivity.this.journey.getUuid()))
                JourneyDetailsActivity.this.onJourneyAddedToBookmarks();
        }

        @Override
        public void onJourneyRemoved(int position, JourneyBookmark journey) {
            if (V) Log.v(TAG, "bookmarksListener.onJourneyRemoved()");
            if (JourneyDetailsActivity.this.journey != null && journey.getUuid().equals(JourneyDetailsActivity.this.journey.getUuid()))
                JourneyDetailsActivity.this.onJourneyRemovedFromBookmarks();
        }
    };

    /**
     * Registered under the journey's uuid in onResume. It forwards to the same handlers as the
     * downloader listener, so pushed and downloaded updates take one path.
     */
    private final OnJourneyUpdateAdapter journeyUpdateListener = new OnJourneyUpdateAdapter() {
        @Override
        public void onJourneyUpdate(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.JourneyDetails()");
            JourneyDetailsActivity.this.onJourneyUpdateReceived(journey);
        }

        @Override
        public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.onJourneyUpdateFailWithoutUraServer()");
            JourneyDetailsActivity.this.onUpdateFailedWithoutServer();
        }

        @Override
        public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.onJourneyUpdateFailWithoutInternetConnection()");
            JourneyDetailsActivity.this.onUpdateFailedWithoutInternetConnection();
        }

        @Override
        public void onJourneyUpdateFailUnknownCause(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.onJourneyUpdateFailUnknownCause()");
            JourneyDetailsActivity.this.onUpdateFailedWithException();
        }

        @Override
        public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.onJourneyUpdateFailGettingPredictions()");
            JourneyDetailsActivity.this.onUpdateFailedGettingResponse();
        }

        // A disturbed or unknown-id status only clears the local flag and the header state; the
        // bookmark itself is left in place.
        @Override
        public void onJourneyStatusDisturbed(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.onJourneyStatusDisturbed()");
            JourneyDetailsActivity.this.deactivateTracking();
        }

        @Override
        public void onJourneyStatusUnknownId(JourneyWrapper journey) {
            if (V) Log.v(TAG, "journeyUpdateListener.onJourneyStatusUnknownId()");
            JourneyDetailsActivity.this.deactivateTracking();
        }
    };

    /**
     * Callbacks of the one-time details query; the begin and finish callbacks only log.
     */
    private final Ura3AppClientListener detailsDownloaderListener = new Ura3AppClientListener() {

        @Override
        public void onBeginQuery() {
            if (V) Log.v(TAG, "detailsDownloaderListener.onBeginQuery()");
        }

        @Override
        public void onReceiveUraResponse(UraResponseEntity uraResponseEntity) {
            if (V) Log.v(TAG, "detailsDownloaderListener.onReceiveUraResponse()");
            // instanceof is already false for null, so only JourneyWrapper responses reach the
            // update path and other entity types are dropped.
            if (uraResponseEntity != null && uraResponseEntity instanceof JourneyWrapper) {
                JourneyWrapper details = (JourneyWrapper) uraResponseEntity;
                onJourneyUpdateReceived(details);
            }
        }

        @Override
        public void onReceiveEmptyUraResponse() {
            if (V) Log.v(TAG, "detailsDownloaderListener.onReceiveEmptyUraResponse()");
            // An empty response clears any error message left by an earlier failure.
            onReceivedEmptyJourneyUpdate();
        }

        @Override
        public void onFinishProcessingUraQuery() {
            if (V) Log.v(TAG, "detailsDownloaderListener.onFinishProcessingUraQuery()");
        }

        @Override
        public void onFailWithoutUraServer() {
            if (V) Log.v(TAG, "detailsDownloaderListener.onFailWithoutUraServer()");
            onUpdateFailedWithoutServer();
        }

        @Override
        public void onFailWithoutInternetConnection() {
            if (V) Log.v(TAG, "detailsDownloaderListener.onFailWithoutInternetConnection()");
            onUpdateFailedWithoutInternetConnection();
        }

        @Override
        public void onFailWithUnknownException(Exception e) {
            if (V) Log.v(TAG, "detailsDownloaderListener.onFailWithUnknownException() " + e);
            onUpdateFailedWithException();
        }

        @Override
        public void onFailGettingResponse() {
            if (V) Log.v(TAG, "detailsDownloaderListener.onFailGettingResponse()");
            onUpdateFailedGettingResponse();
        }
    };
    // endregion

    // region Fields
    private JourneyWrapper journey;
    JourneyDetailsFragment recyclerFragment;
    private JourneyDetailsHeaderFragment headerFragment;
    /**
     * startTracking is only acted on during first creation, while isTracking mirrors the bookmark
     * state and decides the title and header toggle.
     */
    private boolean startTracking, isTracking;
    /**
     * Replaced by each startDetailsDownload call, so cancelDetailsDownload stops the most recent
     * client.
     */
    private Ura3AppClient detailsDownloader;
    /**
     * Cleared once the alternative has replaced the original bookmark, so a later add takes the
     * plain bookmark path.
     */
    private String originalJourneyUuid;
    private ArrayList<String> alternativeJourneyUuids;
    // endregion

    // region Bundle Helper
    public static Bundle newIntentExtras(JourneyWrapper journey, String originalJourneyUuid, boolean startTracking) {

        // journey.getUuid() is only evaluated when D is set, but the journey is still written into
        // the bundle either way.
        if (D) Log.d(TAG, "newIntentExtras() - " +
                journey.getUuid() + ", " +
                originalJourneyUuid + ", " +
                startTracking);

        Bundle extras = new Bundle(3);
        extras.putSerializable(EXTRA_KEY_JOURNEY, journey);
        extras.putString(EXTRA_KEY_SELECTED_JOURNEY_UUID, originalJourneyUuid);
        extras.putBoolean(EXTRA_KEY_START_TRACKING, startTracking);
        return extras;
    }

    /**
     * Omits the selected-journey uuid, so the details show as a normal journey and home navigates
     * up to the parent.
     */
    public static Bundle newIntentExtras(JourneyWrapper journey, boolean startTracking) {

        if (D) Log.d(TAG, "newIntentExtras() - " +
                journey.getUuid() + ", " +
                startTracking);

        Bundle extras = new Bundle(2);
        extras.putSerializable(EXTRA_KEY_JOURNEY, journey);
        extras.putBoolean(EXTRA_KEY_START_TRACKING, startTracking);
        return extras;
    }
    // endregion

    // region Lifecycle management
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (D) Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Must run before the fragments are created, because they are built from journey and
        // originalJourneyUuid.
        readExtras();

        setContentView(R.layout.activity_journey_details);
        Toolbar toolbarShadow = (Toolbar) findViewById(R.id.toolbar_shadow);
        setSupportActionBar(toolbarShadow);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragments itself, so only references are
        // looked up, and startTracking bookmarks the journey only once rather than on every
        // rotation.
        if (savedInstanceState == null) {
            // Runs before the fragments exist, so setIsTracking skips the header here; onResume
            // calls setIsTracking again once the header is attached.
            if (startTracking)
                addJourneyToBookmarks();
            createFragments();
        } else {
            restoreInstanceState(savedInstanceState);
            findFragments();
        }
    }

    /**
     * Called in onCreate().
     */
    private void readExtras() {

        if (D) Log.d(TAG, "readExtras()");

        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey(EXTRA_KEY_JOURNEY)) {
            journey = (JourneyWrapper) extras.get(EXTRA_KEY_JOURNEY);
        }

        if (extras != null && extras.containsKey(EXTRA_KEY_START_TRACKING)) {
            startTracking = extras.getBoolean(EXTRA_KEY_START_TRACKING);
            // True when tracking was requested or the journey is already bookmarked; onResume
            // recomputes it from the bookmarks alone.
            isTracking = (startTracking || (journey != null && BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid())));

        } else {
            if (E) Log.e(TAG, "readExtras() - Missing bundle extra. You must provide a flag to indicate if the trip shall be tracked with key" + EXTRA_KEY_START_TRACKING);
        }

        if( extras != null && extras.containsKey(EXTRA_KEY_SELECTED_JOURNEY_UUID)) {
            originalJourneyUuid = extras.getString(EXTRA_KEY_SELECTED_JOURNEY_UUID);
        }

        if( extras != null && extras.containsKey(EXTRA_KEY_ALTERNATIVE_JOURNEY_UUIDS)) {
            alternativeJourneyUuids = extras.getStringArrayList(EXTRA_KEY_ALTERNATIVE_JOURNEY_UUIDS);
        }
    }

    private void createFragments() {

        if (D) Log.d(TAG, "createFragments()");

        // A fragment is only created when the layout has its container; otherwise that fragment
        // reference stays null.
        if (findViewById(R.id.fragment_journey_details_header) != null) {
            createHeaderFragment();
        }

        if (findViewById(R.id.fragment_journey_details) != null) {
            createRecyclerFragment();
        }
    }

    private void createHeaderFragment() {

        if (D) Log.d(TAG, "createHeaderFragment()");

        FragmentManager fragmentManager = getSupportFragmentManager();

        boolean isAlternative = (originalJourneyUuid != null);

        headerFragment = JourneyDetailsHeaderFragment.newInstance(journey, isAlternative);
        // Replacing under a fixed tag lets findFragmentByTag retrieve the same instance after
        // recreation.
        fragmentManager.beginTransaction().replace(R.id.fragment_journey_details_header, headerFragment, JOURNEY_DETAILS_HEADER_FRAGMENT_TAG).commit();
    }

    private void createRecyclerFragment() {

        if (D) Log.d(TAG, "createRecyclerFragment()");

        FragmentManager fragmentManager = getSupportFragmentManager();
        recyclerFragment = JourneyDetailsFragment.newInstance(journey);
        fragmentManager.beginTransaction().replace(R.id.fragment_journey_details, recyclerFragment, JOURNEY_DETAILS_RECYCLER_FRAGMENT_TAG).commit();
    }

    private void findFragments() {

        if (D) Log.d(TAG, "findFragments()");

        findHeaderFragment();
        findRecyclerFragment();
    }

    private void findHeaderFragment() {

        if (D) Log.d(TAG, "findHeaderFragment()");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // An existing reference is kept; the lookup only fills a null field.
        if (headerFragment == null)
            headerFragment = (JourneyDetailsHeaderFragment) fragmentManager.findFragmentByTag(JOURNEY_DETAILS_HEADER_FRAGMENT_TAG);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {

        if (D) Log.d(TAG, "restoreInstanceState()");

        // restore journey data
        journey = (JourneyWrapper) savedInstanceState.getSerializable(JOURNEY_STATE_KEY);
        // After recreation tracking comes only from the bookmark store, overriding the value
        // readExtras derived from the start flag.
        isTracking = (journey != null && BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid()));
    }

    private void findRecyclerFragment() {

        if (D) Log.d(TAG, "findListFragment()");

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (recyclerFragment == null)
            recyclerFragment = (JourneyDetailsFragment) fragmentManager.findFragmentByTag(JOURNEY_DETAILS_RECYCLER_FRAGMENT_TAG);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (D) Log.d(TAG, "onResume()");

        // Recomputed on every resume so bookmark changes made while paused show up; a null journey
        // gives false.
        setIsTracking( (journey != null) && BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid()) );
        // Every resume triggers a fresh download, but only when there is a journey to query.
        if (journey != null) startDetailsDownload();
        invalidateOptionsMenu();
        registerListeners();
    }

    private void registerListeners() {

        if (D) Log.d(TAG, "registerListeners()");

        // Keyed by the journey's uuid; unregisterListeners removes it with the same uuid, so both
        // sides must see the same journey uuid.
        if (journey != null)
            JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListener(journey.getUuid(), journeyUpdateListener);

        HeartBeatGenerator.getHeartBeatGenerator().addListener(this);
        BookmarksManager.getManager().addListener(bookmarksListener);
    }

    private void startDetailsDownload() {

        if (D) Log.d(TAG, "startDetailsDownload() " + journey.getUuid());

        // Each call builds a new client and overwrites the field.
        detailsDownloader = new Ura3AppClient(this);
        detailsDownloader.setListener(detailsDownloaderListener);

        Ura3JourneyUpdateQuery journeyUpdateQuery = new Ura3JourneyUpdateQuery();
        journeyUpdateQuery.setUuid(journey.getUuid());
        // Carries the journey's original query settings so the update query asks for data in the
        // same form.
        journeyUpdateQuery.appendQuerySettings(journey.getJourney().getQuerySettings());
        // The query starts only after the client reports through this callback that it is ready,
        // and it runs once rather than repeating.
        detailsDownloader.setQuery(journeyUpdateQuery, new Ura3AppClient.OnQueryListener() {

            @Override
            public void onReadyToStartQuery() {
                detailsDownloader.startOneTimeQuery();
            }
        });
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (D) Log.d(TAG, "onPause()");

        // Stopping the download and removing the listeners on pause keeps late responses and
        // events from reaching the fragments while they are not visible.
        cancelDetailsDownload();
        unregisterListeners();
    }

    private void cancelDetailsDownload() {

        if (D) Log.d(TAG, "cancelDetailsDownload()");

        // no download was started without a journey
        if (detailsDownloader != null) {
            detailsDownloader.stopQuery();
            // Detaching the listener also drops any callback still in flight for this client.
            detailsDownloader.setListener(null);
        }
    }

    private void unregisterListeners() {

        if (D) Log.d(TAG, "unregisterListeners()");

        if (journey != null)
            JourneyUpdateServiceFacade.getFacade().removeOnJourneyUpdateListener(journey.getUuid(), journeyUpdateListener);
        HeartBeatGenerator.getHeartBeatGenerator().removeListener(this);
        BookmarksManager.getManager().removeListener(bookmarksListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (D) Log.d(TAG, "onSaveInstanceState()");

        // save journey data
        savedInstanceState.putSerializable(JOURNEY_STATE_KEY, journey);
    }
    // endregion

    // region ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_journey_details, menu);

        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is always hidden, so onRefresh is only reachable through another path.
        refreshMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (D) Log.d(TAG, "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case android.R.id.home:
                // An alternative returns to whoever opened it, which may read the result set in
                // createAndSetResult; otherwise up navigation goes to the declared parent.
                if (originalJourneyUuid != null) {
                    finish();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;

            case R.id.menu_refresh:
                onRefresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    // endregion

    // region EventHandler
    private void onRefresh() {

        if (D) Log.d(TAG, "onRefresh()");

        // Tracked journeys get pushed updates from the service, so only an untracked journey
        // downloads on refresh.
        if( !isTracking ) {
            startDetailsDownload();
        }
    }

    @Override
    public void onReportError() {

        if (D) Log.d(TAG, "onReportErrorSelected()");

        // The report joins general information, both fragments' report text and the journey
        // serialized as JSON, so both fragments and the journey must be present.
        ErrorReporter errorReporter = new ErrorReporter(this);
        errorReporter.reportError(
                errorReporter.generalInformation(JourneyDetailsActivity.class)
                        + headerFragment.onReportError() + "\n"
                        + recyclerFragment.onReportError(),
                "Received JSON-Data:\n "
                        + journeyToString(journey),
                null);
    }

    private static String journeyToString(JourneyWrapper journey) {

        // Serializes the journey back to its JSON form with the same parser used for responses.
        Ura3GsonResponseParser responseParser = new Ura3GsonResponseParser();
        return responseParser.writeJourneyData(journey.getJourney());
    }
    // endregion

    // region ProgramLogic
    @Override
    public void addJourneyToBookmarks() {
        if (D) Log.d(TAG, "addJourneyToBookmarks()");

        // A missing or ended journey is never bookmarked. For example, end 1000 and current time
        // 1000 count as ended, and the flag is set to false.
        if (journey == null || journey.getEndTimeInUnixEpochMillis() <= journey.getCurrentTimeInUnixEpochMillis()) {
            setIsTracking(false);
            return;
        }

        // The alternative takes the original bookmark's place instead of being added next to it.
        if( originalJourneyUuid != null ) {
            // an alternative has been explicitly selected
            BookmarksManager.getManager().replaceJourneyWithJourneyAlternative(originalJourneyUuid, journey);
            originalJourneyUuid = null;
            setIsTracking(true);
        }
        else if (!BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid())) {
            // journey is not currently tracked
            BookmarksManager.getManager().addJourney(journey);
            
            // The alternatives are linked to the new bookmark's uuid after the bookmark exists.
            // For example, two uuids A and B become the pairs (journey, A) and (journey, B).
            BookmarksManager.getManager().addJourneyAlternatives(createJourneyAlternatives());
            ToastHelper.showJourneyAddedToast(this);
            setIsTracking(true);
        }
    }

    private Collection<JourneyAlternativeArgs> createJourneyAlternatives() {
        if( V ) Log.v(TAG, "createJourneyAlternatives()");

        // The set is sized to the number of uuids; a null list gives an empty set.
        final int n = (alternativeJourneyUuids != null) ? alternativeJourneyUuids.size() : 0;
        Collection<JourneyAlternativeArgs> alternativesArgs = new HashSet<>(n);

        if(alternativeJourneyUuids != null) {
            for (String uuid : alternativeJourneyUuids) {
                alternativesArgs.add(new JourneyAlternativeArgs(journey.getUuid(), uuid));
            }
        }

        return alternativesArgs;
    }

    @Override
    public void removeJourneyFromBookmarks() {

        if (D) Log.d(TAG, "removeJourneyFromBookmarks()");

        // The flag is cleared first. The toast only appears if a bookmark existed, and
        // removeJourney is called either way. The bookmark listener may then call
        // setIsTracking(false) again.
        setIsTracking(false);
        String journeyUuid = journey.getUuid();
        if (BookmarksManager.getManager().isJourneyBookmarked(journeyUuid))
            ToastHelper.showJourneyRemovedToast(this);
        BookmarksManager.getManager().removeJourney(journeyUuid);
    }

    /**
     * The field is set at once on the calling thread, while the title and header update are posted
     * through runOnUiThread, which runs immediately when already on the UI thread.
     */
    public void setIsTracking(final boolean isTracking) {
        this.isTracking = isTracking;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateTitleString();
                if (headerFragment != null)
                    headerFragment.setIsTracking(isTracking);
            }
        });
    }

    private void updateTitleString() {

        // Title precedence is tracking first, then alternative, then the plain details title.
        int titleResId = R.string.details;
        if (isTracking)
            titleResId = R.string.title_activity_journey_details;
        else if( originalJourneyUuid != null )
            titleResId = R.string.details_alternative;

        setTitle(titleResId);
    }

    private void onJourneyUpdateReceived(JourneyWrapper journey) {

        if (V) Log.v(TAG, "onJourneyUpdate()");

        // Clears the old journey's error message before the journey is replaced.
        if (this.journey.getDisplayMessage() != null)
            this.journey.setDisplayMessage(null);

        // Updates for an unknown id are discarded and the current data stays shown; the service
        // listener separately clears the tracking flag for that status.
        if (journey.getStatus().equals(Journey.Status.UnknownId)) {
            if (W) Log.w(TAG, "unknown journeyID!");
            return;
        }

        // Start and end locations that are not stop points are copied into the update, so they
        // survive refreshes, while stop-point locations come from the response.
        Location startLocation = this.journey.getJourney().getStartLocation();
        Location destinationLocation = this.journey.getJourney().getEndLocation();
        if( !(startLocation instanceof StopPoint) )
            journey.getJourney().setStartLocation(startLocation);
        if( !(destinationLocation instanceof StopPoint) )
            journey.getJourney().setEndLocation(destinationLocation);

        setJourney(journey);

        // The updated journey is only returned as a result when the activity was started for a
        // result.
        if (getCallingActivity() != null)
            createAndSetResult();
    }

    private void setJourney(JourneyWrapper journey) {
        this.journey = journey;
        // Both fragments must exist; this runs on every update and every heartbeat.
        headerFragment.setJourney(this.journey);
        recyclerFragment.setJourney(this.journey);
    }

    private void createAndSetResult() {

        Intent resultIntent = new Intent();
        // The result uses the same key as the incoming extra, so the caller reads it back the same
        // way.
        resultIntent.putExtra(EXTRA_KEY_JOURNEY, journey);
        setResult(RESULT_OK, resultIntent);
    }

    private void onUpdateFailedWithoutServer() {

        if (V) Log.v(TAG, "onUpdateFailedWithoutServer()");

        // Each failure handler informs the list fragment and attaches a message to the current
        // journey. The message is cleared by the next successful or empty update.
        recyclerFragment.onUpdateFailedWithoutServer();

        String message = getResources().getString(R.string.no_ura_data_available_message);
        journey.setDisplayMessage(new TextMessage(message));
    }

    private void onUpdateFailedWithoutInternetConnection() {

        if (V) Log.v(TAG, "onUpdateFailedWithoutInternetConnection()");

        String message = getResources().getString(R.string.no_network_available_message);
        journey.setDisplayMessage(new TextMessage(message));

        recyclerFragment.onUpdateFailedWithoutInternetConnection();
    }

    private void onUpdateFailedWithException() {

        if (V) Log.v(TAG, "onUpdateFailedWithException()");

        recyclerFragment.onUpdateFailedWithException();

        String message = getResources().getString(R.string.unknown_connection_error_message);
        journey.setDisplayMessage(new TextMessage(message));
    }

    private void onUpdateFailedGettingResponse() {

        if (V) Log.v(TAG, "onUpdateFailedGettingResponse()");

        // A response failure reuses the fragment's exception handling, paired with its own
        // transmission message.
        recyclerFragment.onUpdateFailedWithException();

        String message = getResources().getString(R.string.data_transmission_failed_message);
        journey.setDisplayMessage(new TextMessage(message));
    }

    private void deactivateTracking() {

        if (D) Log.d(TAG, "deactivateTracking()");

        // Only the local flag and header change; the bookmark store is not touched.
        isTracking = false;
        headerFragment.setIsTracking(false);
    }

    private void onReceivedEmptyJourneyUpdate() {

        if (V) Log.v(TAG, "onReceivedEmptyJourneyUpdate()");

        recyclerFragment.onReceivedEmptyJourneyUpdate();

        if (journey.getDisplayMessage() != null)
            journey.setDisplayMessage(null);
    }

    @Override
    public void onHeartBeat(long currentTimeInMillis) {
        if (V) Log.v(TAG, "onHeartBeat()");

        if (journey != null) {
            // Advances the journey's clock and hands the same object to both fragments again, so
            // time-dependent display is recomputed without a download.
            journey.setCurrentTimeInUnixEpochMillis(currentTimeInMillis);
            setJourney(journey);
        }
    }

    private void onJourneyAddedToBookmarks() {
        if (D) Log.d(TAG, "onJourneyAddedToBookmarks()");

        // Reached from the bookmark listener when the shown journey is bookmarked elsewhere.
        setIsTracking( true );
    }

    private void onJourneyRemovedFromBookmarks() {
        if (D) Log.d(TAG, "onJourneyRemovedFromBookmarks()");

        setIsTracking( false );
    }
    // endregion
}

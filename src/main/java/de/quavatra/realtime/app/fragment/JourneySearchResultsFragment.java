package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.JourneyDetailsActivity;
import de.quavatra.realtime.app.activity.OnSwipeNavigationListener;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchErrorCode;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchResults;
import de.quavatra.realtime.app.model.journeysearch.JourneySearchSortingMode;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraJourneySearchResultsProvider;
import de.quavatra.realtime.app.viewmodel.journey.JourneyViewModel;
import de.quavatra.realtime.app.viewmodel.journeysearchresults.JourneyAttributes;
import de.quavatra.realtime.app.viewmodel.journeysearchresults.JourneySearchResultsRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.journeysearchresults.JourneySearchResultsViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A child fragment that lists journey search results or, when created with an original journey
 * UUID, the alternatives to that journey. It reports search progress and scrolling to its parent
 * fragment and shows a snackbar when the results no longer match the current search settings.
 */
public class JourneySearchResultsFragment extends Fragment implements OnSwipeNavigationListener {

	/**
	 * A tag for class identification in the configured log
	 * files.
	 */
	private static final String TAG = JourneySearchResultsFragment.class.getName();

	/**
	 * A state key used to store the model to an outState
	 * object.
	 */
	private static final String MODEL_STATE_KEY = TAG + ".MODEL_STATE_KEY";

	/**
	 * An argument key used to pass the model over arguments
	 * object.
	 */
	private static final String MODEL_ARGUMENT_KEY = TAG + ".MODEL_ARGUMENT_KEY";

	/**
	 * A state key used to store the orginial journey UUID state
	 * to an outState object.
	 */
	private static final String ORIGINAL_JOURNEY_UUID_STATE_KEY = ".ORIGINAL_JOURNEY_UUID_STATE_KEY";

	/**
	 * An argument key used to pass the original journey UUID
	 * over arguments object.
	 */
	private static final String ORIGINAL_JOURNEY_UUID_ARGUMENT_KEY = ".ORIGINAL_JOURNEY_UUID_ARGUMENT_KEY";

	/**
	 * A state key used to store the expanded attribute states
	 * to an outState object.
	 */
	private static final String ATTRIBUTES_EXPANDED_STATES_STATE_KEY = TAG + ".ATTRIBUTES_EXPANDED_STATES_STATE_KEY";

	/**
	 * A state key used to store the Y scroll position to an
	 * outState object.
	 */
	private static final String SCROLL_Y_STATE_KEY = TAG + ".SCROLL_Y_STATE_KEY";

	/**
	 * A listener implemented by the parent fragment which hosts
	 * this fragment as child.
	 */
	private JourneySearchResultsFragmentListener listener;

	/**
	 * A provider executing server requests and notifying its
	 * observers.
	 */
	private UraJourneySearchResultsProvider provider;

	/**
	 * The root layout of this fragment.
	 */
	private View root;

	/**
	 * The recycler view displaying search results or journey
	 * alternatives.
	 */
	private RecyclerView recyclerView;

	/**
	 * A snackbar notifying about outdated search results and
	 * exposing an action to trigger a refresh.
	 */
	private Snackbar outdatedSnackbar;

	/**
	 * The view model with data derived from the search results
	 * model.
	 */
	private JourneySearchResultsViewModel viewModel;

	/**
	 * The adapter for the recycler view.
	 */
	private JourneySearchResultsRecyclerAdapter recyclerViewAdapter;

	/**
	 * The UUID of the original journey if this search was
	 * derived from one journey, resulting in a list of
	 * alternative journeys. Otherwise this UUID will point to
	 * "null".
	 */
	private String originalJourneyUuid = null;

	/**
	 * The model holding all search results to display.
	 */
	private JourneySearchResults model = new JourneySearchResults();

	/**
	 * A map of all expanded state attributes for the affected
	 * result items (alternatives).
	 */
	private HashMap<String, Boolean> attributesExpandedStates = null;

	/**
	 * The last known scroll position.
	 */
	private int scrollY = 0;

	/**
	 * The height of the header element in px. Also used as
	 * spacer between a snackbar and the tab bar.
	 */
	private int spacerSizeInPx = 0;

	/**
	 * A handler having a runnable scheduled to check for a
	 * subsequent {@code onDirty()} event, triggering an
	 * outdated search result representation.
	 */
	private final Handler handler = new Handler();

	/**
	 * A runnable to check whether the search results are
	 * subject to change based on search settings which may
	 * have been changed since the last search.
	 */
	private final Runnable checkOutdatedRunnable = new Runnable() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			if (Log.V) Log.v(TAG, "run()");
			checkOutdated();
		}
	};

	/**
	 * A listener that receives changes from the model and
	 * triggers an subsequent display update.
	 */
	private final JourneySearchResults.OnJourneySearchResultsChangedListener onJourneySearchResultsChangedListener =
			new JourneySearchResults.OnJourneySearchResultsChangedListener() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onIdle() {
			if (listener != null) listener.onFinishSearch();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onNewSearchStart() {
			// A fresh search and paging searches (earlier or later) are reported through different
			// callbacks. Both idle and error end the search for the parent.
			if (listener != null) listener.onStartNewSearch();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onEarlierSearchStart() {
			if (listener != null) listener.onStartSearch();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onLaterSearchStart() {
			if (listener != null) listener.onStartSearch();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onUpdate(List<JourneyWrapper> journeyWrappers, long duration) {}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onError(JourneySearchErrorCode errorCode) {
			if (listener != null) listener.onFinishSearch();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClean() {
			hideOutdatedNotice();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDirty() {
			if (Log.V) Log.v(TAG, "onDirty()");
			showOutdatedNoticeAsNeeded();
		}
	};

	/**
	 * The interface to be implemented by a parent fragment which
	 * is going to use this fragment as a client and thus has to
	 * provide several methods to get data from it.
	 */
	public interface JourneySearchResultsFragmentListener {

		/**
		 * @return true if the parent fragment is swiped in;
		 *         false if not
		 */
		boolean isSwipedIn();

		/**
		 * @return The search settings used to search for
		 *         journeys.
		 */
		Ura3JourneyQuery getSearchSettings();

		/**
		 * A callback method called to notify the parent
		 * fragment when a new search has started.
		 */
		void onStartNewSearch();

		/**
		 * A callback method called to notify the parent
		 * fragment when a paging search has started.
		 */
		void onStartSearch();

		/**
		 * A callback method called to notify the parent
		 * fragment when a search has finished.
		 */
		void onFinishSearch();

		/**
		 * A callback method called to notify the parent
		 * fragment when a list scrolling action was
		 * triggered.
		 *
		 * @param scrollPositionY
		 *            The last known scroll position.
		 * @param scrollDeltaY
		 *            The delta of the last scroll action.
		 */
		void onListScroll(int scrollPositionY, int scrollDeltaY);
	}

	/**
	 * @return The journey search data model holding information
	 *         about the current search session.
	 */
	public JourneySearchResults getModel() {
		return this.model;
	}

	/**
	 * Factory method to initialize (and return) a new
	 * journey search results fragment.
	 *
	 * @return The new journey search results fragment object.
	 */
	public static JourneySearchResultsFragment newInstance() {
		if (Log.D) Log.d(TAG, "newInstance()");

		// Instantiate new fragment object
		JourneySearchResultsFragment fragment = new JourneySearchResultsFragment();
		return fragment;
	}

	/**
	 * Factory method to initialize (and return) a new
	 * journey search results fragment with the given original
	 * journey UUID and journeys.
	 *
	 * @return The new journey search results fragment object.
	 */
	public static JourneySearchResultsFragment newInstance(String originalJourneyUuid, List<JourneyWrapper> journeys) {
		if (Log.D) Log.d(TAG, "newInstance()");

		// Instantiate new fragment object
		JourneySearchResultsFragment fragment = new JourneySearchResultsFragment();

		// Initial capacity for the two entries stored below.
		Bundle args = new Bundle(2);
		args.putString(ORIGINAL_JOURNEY_UUID_ARGUMENT_KEY, originalJourneyUuid);
		// The journeys are wrapped into a fresh model. A null UUID is still stored; it reads back
		// as null and gives search results mode with these journeys preloaded.
		JourneySearchResults model = new JourneySearchResults(journeys);
		args.putParcelable(MODEL_ARGUMENT_KEY, model);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Called right before the fragment is associated with an Activity.
	 * This is called first out of all fragment shape callbacks.
	 *
	 * @param activity
	 *            The activity hosting this fragment.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Log.V) Log.v(TAG, "onAttach()");

		try {
			// The hosting parent fragment has to implement the listener interface. If it does not,
			// the cast fails and is rethrown with the parent's name.
			this.listener = (JourneySearchResultsFragmentListener) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getParentFragment().toString() + " must implement ListScrollListener.");
		}
	}

	/**
	 * Called when the fragment is first created. The system may call
	 * this when paused, or resume a stopped activity and need to
	 * re-create the fragment.
	 *
	 * @param savedInstanceState
	 *            The savedInstanceState bundle with the previously
	 *            stored data from {@code onSaveInstanceState(outState)}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.D) Log.d(TAG, "onCreate()");

		if (savedInstanceState == null) {
			readArguments();
		} else {
			restoreInstanceState(savedInstanceState);
		}

		// The provider and the view model are both bound to this.model, so they must be created
		// only after the model has been taken from the arguments or the saved state. Otherwise
		// they would hold the default empty instance.
		this.provider = new UraJourneySearchResultsProvider(getActivity(), this.model);

		// Depends on originalJourneyUuid, which is set by readArguments() or
		// restoreInstanceState() just above. A null UUID selects search results mode, and any
		// other value selects alternatives mode.
		JourneySearchResultsViewModel.DisplayMode displayMode = getDisplayMode();
		this.viewModel = new JourneySearchResultsViewModel(getActivity(), displayMode, this.model, this.attributesExpandedStates, 0);
	}

	/**
	 * A subroutine reading all provided arguments required for
	 * this fragment.
	 */
	private void readArguments() {
		if (Log.D) Log.d(TAG, "readArguments()");

		// Without arguments, the default empty model and a null UUID remain, which gives search
		// results mode.
		if (getArguments() == null) return;

		if (getArguments().containsKey(ORIGINAL_JOURNEY_UUID_ARGUMENT_KEY)) {
			this.originalJourneyUuid = getArguments().getString(ORIGINAL_JOURNEY_UUID_ARGUMENT_KEY);
		}
		if (getArguments().containsKey(MODEL_ARGUMENT_KEY)) {
			this.model = getArguments().getParcelable(MODEL_ARGUMENT_KEY);
			if (Log.I) Log.i(TAG, "readArguments() - this.model.getJourneyCount() = " + this.model.getJourneyCount());
		}
	}

	/**
	 * A subroutine retrieving a previous saved state and
	 * applying it to this fragment.
	 *
	 * @param savedInstanceState
	 *            The previously stored state using
	 *            {@code onSaveInstanceState(outState)}.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (Log.D) Log.d(TAG, "restoreInstanceState()");

		this.model = savedInstanceState.getParcelable(MODEL_STATE_KEY);
		this.originalJourneyUuid = savedInstanceState.getString(ORIGINAL_JOURNEY_UUID_STATE_KEY);
		this.attributesExpandedStates = (HashMap<String, Boolean>) savedInstanceState.getSerializable(ATTRIBUTES_EXPANDED_STATES_STATE_KEY);
		this.scrollY = savedInstanceState.getInt(SCROLL_Y_STATE_KEY);
	}

	/**
	 * A subroutine returning the {@code DisplayMode} to use
	 * for the layout, displaying either search results or
	 * journey alternatives.
	 *
	 * @return The {@code DisplayMode} to use for the layout.
	 */
	private JourneySearchResultsViewModel.DisplayMode getDisplayMode() {
		if (Log.V) Log.v(TAG, "getDisplayMode()");
		return this.originalJourneyUuid == null
				? JourneySearchResultsViewModel.DisplayMode.SEARCH_RESULTS_SELECTION
				: JourneySearchResultsViewModel.DisplayMode.ALTERNATIVES_SELECTION;
	}

	/**
	 * Called to have the fragment instantiate its user
	 * interface view. This will be called between
	 * {@code onCreate(Bundle)} and {@code onActivityCreated(Bundle)}.
	 * This is optional, and non-graphical fragments can return
	 * null (which is the default implementation). This will be
	 * called between {@code onCreate(Bundle)} and
	 * {@code onActivityCreated(Bundle)}.
	 *
	 * @return The root view for this fragment.
	 *
	 * @see View
	 *
	 * @param inflater
	 *            The LayoutInflater object that can be used to inflate
	 *            any views in the fragment.
	 * @param container
	 *            If non-null, this is the parent view that the
	 *            fragment's UI should be attached to. The fragment
	 *            should not add the view itself, but this can be used
	 *            to generate the LayoutParams of the view.
	 * @param savedInstanceState
	 *            If non-null, this fragment is being re-constructed
	 *            from a previous saved state as given here
	 *            <b>Note:</b> Bundles passed between framework managed
	 *            processes must not contain custom parcelables.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Log.D) Log.d(TAG, "onCreateView()");

		// Retrieve the root layout for this fragment
		this.root = inflater.inflate(R.layout.fragment_journey_search_results, container, false);

		// And inflate it's widgets
		findViews();
		setupViews();

		return this.root;
	}

	/**
	 * Subroutine to initialize all widgets referenced from the
	 * instantiated layout.
	 */
	private void findViews() {
		if (Log.V) Log.v(TAG, "findViews()");
		this.recyclerView = (RecyclerView) this.root.findViewById(R.id.recyclerView);
	}

	/**
	 * Subroutine to set up the layout manager and adapter of
	 * the recycler view.
	 */
	private void setupViews() {
		if (Log.V) Log.v(TAG, "setupViews()");
		this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		this.recyclerViewAdapter = new JourneySearchResultsRecyclerAdapter(this.viewModel);
		this.recyclerView.setAdapter(this.recyclerViewAdapter);
	}

	/**
	 * Called when the fragment is visible to the user and
	 * actively running. This is generally tied to
	 * Activity.onResume() of the containing Activity's
	 * lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Log.D) Log.d(TAG, "onResume()");

		this.provider.resumeAnySearchInProgress();

		showOutdatedNoticeAsNeeded();

		this.viewModel.update();
		registerListeners();

		// Called after registerListeners() so that a dirty change raised by copying the parent's
		// settings into the model reaches onDirty() and can show the outdated notice. This also
		// starts the one-minute polling chain.
		checkOutdated();
	}

	/**
	 * A subroutine to activate the callback listeners listening
	 * at several widgets and the encapsulated model.
	 */
	private void registerListeners() {
		if (Log.D) Log.d(TAG, "registerListeners()");
		this.model.addListener(this.onJourneySearchResultsChangedListener);

		this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				JourneySearchResultsFragment.this.onScrolled(dy);
			}
		});

		this.recyclerViewAdapter.setOnItemActionListener(new JourneySearchResultsRecyclerAdapter.OnItemActionListener() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onItemsChanged() {
				if (Log.V) Log.v(TAG, "onItemsChanged()");
				// A change in the items is reported as a scroll with zero delta, so the parent
				// gets a fresh header visibility state without any movement.
				onScrolled(0);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSearchEarlierClick() {
				if (Log.V) Log.v(TAG, "onSearchEarlierClick()");
				provider.searchForEarlierJourneys();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSearchLaterClick() {
				if (Log.V) Log.v(TAG, "onSearchLaterClick()");
				provider.searchForLaterJourneys();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onJourneyClick(JourneyWrapper journey) {
				if (Log.V) Log.v(TAG, "onJourneyClick()");
				JourneySearchResultsFragment.this.onJourneyClick(journey);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onCardActionClick(View view, JourneyWrapper journey) {
				if (Log.V) Log.v(TAG, "onCardActionClick()");
				JourneySearchResultsFragment.this.onCardActionClick(view, journey);
			}
		});
	}

	/**
	 * Subroutine to check out dated search results. That are
	 * search results, retrieved with older search properties
	 * since a change of a search setting might have happened
	 * after search.
	 */
	private void checkOutdated() {
		if (Log.V) Log.v(TAG, "checkOutdated()");
		if ((this.model != null) && (this.listener != null)) {
			this.model.setSearchSettings(this.listener.getSearchSettings());
			// Re-posts the same runnable, whose run() calls back into this method, so while
			// resumed the parent's search settings are copied into the model once a minute.
			// onPause() removes the pending callback and stops the chain. If the model or listener
			// is null, nothing is posted and the polling stops.
			this.handler.postDelayed(this.checkOutdatedRunnable, TimeUnit.MINUTES.toMillis(1));
		}
	}

	/**
	 * Receive the result from a previous call to Activity.startActivityForResult(Intent, int).
	 * This follows the related Activity API as described there in
	 * startActivityForResult(Intent, int).
	 *
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who
	 *            this result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller
	 *            (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.D) Log.d(TAG, "onActivityResult()");

		// A cancelled result or one without extras goes to the default handling. Only an OK result
		// that has extras replaces the journey in the model.
		if (resultCode != Activity.RESULT_OK || data.getExtras() == null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// Evaluate result and replace current journey if an update has happened
			// on the journey detail screen
			replaceJourneyInModel((JourneyWrapper) data.getExtras().get(JourneyDetailsActivity.EXTRA_KEY_JOURNEY));
		}
	}

	/**
	 * A subroutine replacing a journey item in the underlying search results model
	 * with the given one.
	 *
	 * @param journey
	 *            The new journey to replace an existing one if an UUID match was
	 * 			  found in the search results model.
	 */
	private void replaceJourneyInModel(JourneyWrapper journey) {
		if (Log.V) Log.v(TAG, "replaceJourneyInModel()");
		this.model.updateJourneyWithDetails(journey);
	}

	/**
	 * Called when fragment is no longer resumed. This is
	 * generally tied to Activity.onPause of the containing
	 * Activity's lifecycle.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (Log.D) Log.d(TAG, "onPause()");

		// Listeners are removed first so that no model or list callback reaches the parent while
		// paused. The pending outdated check is removed last so that no polling survives into the
		// paused state.
		unregisterListeners();

		this.provider.pauseAnySearchInProgress();

		hideOutdatedNotice();

		this.handler.removeCallbacks(this.checkOutdatedRunnable);
	}

	/**
	 * A subroutine to deactivate the callback listeners listening
	 * at several widgets and the encapsulated model.
	 */
	private void unregisterListeners() {
		if (Log.D) Log.d(TAG, "unregisterListeners()");
		this.model.removeListener(this.onJourneySearchResultsChangedListener);
		this.recyclerView.setOnScrollListener(null);
		this.recyclerViewAdapter.setOnItemActionListener(null);
	}

	/**
	 * Called to ask the fragment to save its current dynamic state,
	 * so it can later be reconstructed in a new instance of its
	 * process is restarted.
	 * If a new instance of the fragment later needs to be created,
	 * the data you place in the Bundle here will be available in
	 * the Bundle given to {@code onCreate(Bundle)},
	 * {@code onCreateView(LayoutInflater, ViewGroup, Bundle)}, and
	 * {@code onActivityCreated(Bundle)}.
	 *
	 * @param outState
	 *            Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Log.D) Log.d(TAG, "onSaveInstanceState()");
		outState.putParcelable(MODEL_STATE_KEY, this.model);
		outState.putString(ORIGINAL_JOURNEY_UUID_STATE_KEY, this.originalJourneyUuid);
		// The expanded states are read from the view model rather than the field, so the current
		// expand and collapse state is saved. On re-creation it is restored into the field and
		// handed to the new view model in onCreate().
		outState.putSerializable(ATTRIBUTES_EXPANDED_STATES_STATE_KEY, this.viewModel.getResultUuidToExpandedStates());
		outState.putInt(SCROLL_Y_STATE_KEY, this.scrollY);
	}

	/**
	 * Called when the view previously created by
	 * {@code onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 * has been detached from the fragment. The next time the
	 * fragment needs to be displayed, a new view will be created.
	 * This is called after {@code onStop()} and before
	 * {@code onDetach()}.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (Log.D) Log.d(TAG, "onDestroyView()");

		tearDownViews();
	}

	/**
	 * Subroutine to detach the adapter from the recycler view
	 * and dispose it.
	 */
	private void tearDownViews() {
		if (Log.D) Log.d(TAG, "tearDownViews()");
		this.recyclerView.setAdapter(null);
		this.recyclerViewAdapter.dispose();
	}

	/**
	 * The callback method for the {@code OnScrollListener} set
	 * at the journey search result layouts list.
	 *
	 * @param scrollDeltaY
	 *            The delta of the last scroll action.
	 */
	private void onScrolled(int scrollDeltaY) {
		if (Log.V) Log.v(TAG, "onScrolled()");

		// The reported scroll position is not a pixel offset but a two-state marker: 0 while the
		// first item (the header spacer) is still on screen, otherwise one more than the spacer
		// height. With a 56 px header, scrolling past the first item gives scrollY = 57, so
		// isHeaderItemVisible() compares 57 < 56 and reports false.
		if (((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 0) {
			this.scrollY = this.spacerSizeInPx + 1;
		} else {
			this.scrollY = 0;
		}

		// Hosted by JourneyAlternativesSelectionActivity, the fragment has no parent to tell.
		if (this.listener != null) {
			this.listener.onListScroll(this.scrollY, scrollDeltaY);
		}
	}

	/**
	 * The callback method for the click listener set
	 * at the journey search result layouts rows.
	 *
	 * @param journey
	 *            The journey associated to the clicked row.
	 */
	private void onJourneyClick(JourneyWrapper journey) {
		if (Log.D) Log.d(TAG, "onJourneyClick()");
		startDetailActivity(journey, false);
	}

	/**
	 * The callback method for the click listener set
	 * at the journey card actions.
	 *
	 * @param view
	 *            The actions view.
	 * @param journey
	 *            The journey data object associated to the
	 *            clicked card.
	 */
	private void onCardActionClick(View view, JourneyWrapper journey) {
		if (Log.D) Log.d(TAG, "onCardActionClick()");

		Button button = (Button) view;
		CharSequence buttonLabel = button.getText();

		// The branch depends on the button label matching the stop_tracking string exactly. A
		// bookmarked journey is unbookmarked and its details are opened normally. Any other label,
		// or a journey that is not bookmarked, opens the details scrolled down to the
		// alternatives.
		if (buttonLabel.equals(getResources().getString(R.string.stop_tracking))
				&& BookmarksManager.getManager().isJourneyBookmarked(journey.getUuid())) {
			BookmarksManager.getManager().removeJourney(journey.getUuid());
			startDetailActivity(journey, false);
		} else {
			startDetailActivity(journey, true);
		}
	}

	/**
	 * A subroutine starting a new details activity to show
	 * the details of an selected journey.
	 *
	 * @param journey
	 *            The selected journey object.
	 * @param scrollToAlternatives
	 *            The flag indicating whether to initially
	 *            scroll down to the alternative journeys.
	 */
	private void startDetailActivity(JourneyWrapper journey, boolean scrollToAlternatives) {
		if (Log.D) Log.d(TAG, "startDetailActivity()");

		Intent intent = new Intent(getActivity(), JourneyDetailsActivity.class);

		// Compose a list of UUIDs for all journeys in the search result model
		ArrayList<String> alternativeJourneyUuids = new ArrayList<String>();
		for (int resultIndex = 0; resultIndex < this.model.getJourneyCount(); resultIndex++) {
			alternativeJourneyUuids.add(this.model.getJourney(resultIndex).getUuid());
		}

		// Pass journey details as an extras object so that we can show them after start
		intent.putExtras(JourneyDetailsActivity.newIntentExtras(journey, scrollToAlternatives));

		// Also pass the UUIDs of all journeys in the search result model to the details activity
		intent.putExtra(JourneyDetailsActivity.EXTRA_KEY_ALTERNATIVE_JOURNEY_UUIDS, alternativeJourneyUuids);

		// If the original journey UUID is not null we are in the selected alternatives mode,
		// so pass this UUID to the details activity as well.
		if (this.originalJourneyUuid != null) {
			intent.putExtra(JourneyDetailsActivity.EXTRA_KEY_SELECTED_JOURNEY_UUID, this.originalJourneyUuid);
		}

		// If the journey already holds its details there is nothing to return; otherwise
		// the details activity returns the journey with its details.
		if (journey.getDetailLevel().equals(Journey.Mode.Details)) {
			// Start the details activity without an expected return call
			startActivity(intent);
		} else {
			// Start the details activity with an expected return call
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * A subroutine to create the {@code Snackbar} notifying
	 * the user that result data is outdated if not already
	 * displayed.
	 */
	private void doShowOutdatedNotice() {
		if (Log.V) Log.v(TAG, "doShowOutdatedNotice()");

		// Show the snackbar only if the current parent fragment is active and the snackbar is
		// not yet displayed.
		if ((this.outdatedSnackbar == null) && this.listener.isSwipedIn()) {
			this.outdatedSnackbar = Snackbar.with(getActivity())
					.text(R.string.search_results_obsolete)
					.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
					.actionLabel(R.string.update)
					.actionColorResource(R.color.primary_branding_color)
					.actionListener(new ActionClickListener() {

						/**
						 * {@inheritDoc}
						 */
						@Override
						public void onActionClicked(Snackbar snackbar) {
							if (Log.V) Log.v(TAG, "onActionClicked()");

							// Move the focus to the root layout
							root.setFocusable(true);
							// requestFocus() has no effect on a view that is not focusable, and in
							// touch mode the view must also be focusable in touch mode. Both flags
							// are therefore set before the call.
							root.setFocusableInTouchMode(true);
							root.requestFocus();

							// Repeat latest search
							startUpdate();
						}
					});
			SnackbarManager.show(this.outdatedSnackbar);
		}
	}

	/**
	 * A subroutine to hide the snackbar notifying the user
	 * that result data is outdated if it is currently displayed.
	 */
	public void hideOutdatedNotice() {
		if (Log.V) Log.v(TAG, "hideOutdatedNotice()");

		// The reference is cleared only when the snackbar currently on screen is this one, so
		// another snackbar that is currently shown is not dismissed from here.
		if ((this.outdatedSnackbar != null)
				&& (SnackbarManager.getCurrentSnackbar().equals(this.outdatedSnackbar))) {
			this.outdatedSnackbar.dismiss();
			this.outdatedSnackbar = null;
		}
	}

	/**
	 * A method to set the actual height of the list header
	 * item, which is displayed under the tab bar.
	 *
	 * @param heightInPx
	 *            The height of the actual view in px.
	 */
	public void setHeaderItemHeight(int heightInPx) {
		if (Log.V) Log.v(TAG, "setHeaderItemHeight()");
		// The height is kept both here, for the header visibility test, and in the view model,
		// which sizes the spacer row. Must be called after onCreate(), because the view model is
		// created there.
		this.spacerSizeInPx = heightInPx;
		this.viewModel.setSpacerSizeInPx(heightInPx);
	}

	/**
	 * A method to request whether the list header item
	 * is visible.
	 *
	 * @return true if visible, otherwise false.
	 */
	public boolean isHeaderItemVisible() {
		if (Log.V) Log.v(TAG, "isHeaderItemVisible()");
		// Only meaningful together with onScrolled(): true exactly when scrollY is 0 and the
		// header height is positive. If setHeaderItemHeight() was never called, the spacer is 0
		// and 0 < 0 makes this always false.
		return this.scrollY < this.spacerSizeInPx;
	}

	/**
	 * A method to set new search settings.
	 *
	 * @param query
	 *            The Ura3JourneyQuery object to select the new search settings.
	 */
	public void onQuerySettingsChange(Ura3JourneyQuery query) {
		if (Log.V) Log.v(TAG, "setSearchSettings()");
		this.model.setSearchSettings(query);
	}

	/**
	 * A method to start a new journey search with the new
	 * search settings.
	 *
	 * @param query
	 *            The Ura3JorneyQuery object to define the
	 *            new search settings.
	 */
	public void startSearch(Ura3JourneyQuery query) {
		if (Log.V) Log.v(TAG, "startSearch()");
		this.provider.searchForJourneys(query);
	}

	/**
	 * A method to start a new journey search with the current
	 * search settings. This method is called to refresh the
	 * data.
	 */
	public void startUpdate() {
		if (Log.V) Log.v(TAG, "startUpdate()");
		// Reuses the settings last copied into the model, which checkOutdated() refreshes from the
		// parent, so the update runs with the parent's current settings.
		this.provider.searchForJourneys(this.model.getSearchSettings());
	}

	/**
	 * A method to cancel any running search immediately.
	 */
	public void cancelSearch() {
		if (Log.V) Log.v(TAG, "cancelSearch()");
		this.provider.cancelSearch();
	}

	/**
	 * A method to change the sorting mode using the
	 * filtering tab fragment.
	 *
	 * @param filterName
	 *            The filter name string.
	 */
	public void changeSortingMode(String filterName) {
		if (Log.V) Log.v(TAG, "changeSortingMode()");
		// Names are matched against localized string resources. A name that matches none of them
		// leaves the sorting mode unchanged.
		if (filterName.equals(getString(R.string.departure_time))) {
			this.model.setSortingMode(JourneySearchSortingMode.DEPARTURE_TIME_ASCENDING);
		} else if (filterName.equals(getString(R.string.arrival_time))) {
			this.model.setSortingMode(JourneySearchSortingMode.ARRIVAL_TIME_ASCENDING);
		} else if (filterName.equals(getString(R.string.changes))) {
			this.model.setSortingMode(JourneySearchSortingMode.NUMBER_OF_CHANGES_ASCENDING);
		} else if (filterName.equals(getString(R.string.duration))) {
			this.model.setSortingMode(JourneySearchSortingMode.DURATION_ASCENDING);
		}
	}

	/**
	 * A method to scroll the recycler view to it's top.
	 */
	public void scrollToTop() {
		if (Log.D) Log.d(TAG, "scrollToTop()");
		// Resets the marker directly, so the header counts as visible at once rather than waiting
		// for the next scroll callback.
		this.scrollY = 0;
		this.recyclerView.scrollToPosition(0);
	}

	/**
	 * A method being called from the parent fragment as a request
	 * to write error report data in case of errors.
	 *
	 * @return The flat string representation of data relevant for
	 *         error reporting.
	 */
	public String onReportError() {
		if (Log.V) Log.v(TAG, "onReportError()");

		int itemCount = this.viewModel.getItemCount();
		// Preallocates 512 characters per item, for example 10 items give a capacity of 5120. This
		// sets only the initial size; the builder still grows if needed.
		StringBuilder sb = new StringBuilder(itemCount * 512);

		for (int position = 0; position < itemCount; position++) {
			sb.append(this.viewModel.getItemAttributes(position)).append("\n");

			// Only journey rows that are currently expanded get their compact description, written
			// as tab-indented lines below their own line.
			boolean isJourneySearchResultExpanded =
					(this.viewModel.getItemType(position) == R.id.journey_type)
						&& this.viewModel.getJourneyCastedItem(position).isExpanded;
			if (isJourneySearchResultExpanded) {
				appendJourneyCompactDescription(sb, position);
			}
		}
		return sb.toString();
	}

	/**
	 * A subroutine to append a given StringBuilder object with
	 * journey details related to the item at the given position.
	 *
	 * @param sb
	 *            A StringBuilder object to which detail records
	 *            will be appended.
	 * @param position
	 *            The position for which to retrieve detail
	 *            entries from the model.
	 */
	private void appendJourneyCompactDescription(StringBuilder sb, int position) {
		if (Log.V) Log.v(TAG, "appendJourneyCompactDescription()");

		JourneyAttributes item = this.viewModel.getJourneyCastedItem(position);
		JourneyViewModel viewModel = new JourneyViewModel(getActivity(), item.journeyWrapper, null, JourneyViewModel.PresentationMode.COMPACT);

		for (int itemPosition = 0; itemPosition < viewModel.getItemCount(); itemPosition++) {
			sb.append("\t").append(viewModel.getItemAttributes(itemPosition).toString()).append("\n");
		}
	}

	/**
	 * The callback method for a {@code OnSwipeNavigationListener}
	 * called when this fragment is swiped in.
	 */
	@Override
	public void onSwipeIn() {
		if (Log.V) Log.v(TAG, "onSwipeIn()");
		showOutdatedNoticeAsNeeded();
	}

	/**
	 * A subroutine to launch showing the outdated notice
	 */
	private void showOutdatedNoticeAsNeeded() {
		if (Log.V) Log.v(TAG, "showOutdatedNoticeAsNeeded()");

		// The notice is shown only for results that became dirty, came from a search without
		// error, and contain at least one journey. An empty or failed result never shows it.
		boolean showOutdatedNotice = this.model.isDirty()
				&& (this.model.getLastError() == JourneySearchErrorCode.NO_ERROR)
				&& (this.model.getJourneyCount() > 0);
		if (showOutdatedNotice) {
			doShowOutdatedNotice();
		}
	}

	/**
	 * The callback method for a {@code OnSwipeNavigationListener}
	 * called when this fragment is swiped out.
	 */
	@Override
	public void onSwipeOut() {
		if (Log.V) Log.v(TAG, "onSwipeOut()");
		hideOutdatedNotice();
	}
}

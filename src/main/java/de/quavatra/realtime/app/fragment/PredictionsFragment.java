package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.UraPredictionsResponseProvider;
import de.quavatra.realtime.app.util.UraPredictionsResponseProviderListener;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.view.CustomRecyclerView;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionRecyclerAdapter;
import de.quavatra.realtime.app.viewmodel.prediction.PredictionViewModel;

import java.util.Comparator;

/**
 * The Fragment is used to request URA webservices and updates the existing UI
 * with both visual information of journey predictions and messages.
 * 
 */
public abstract class PredictionsFragment
		extends Fragment
		implements UraPredictionsResponseProviderListener, PredictionRecyclerAdapter.OnListItemClickListener {

	/** Tag used for identification and logging **/
	private static final String TAG = PredictionsFragment.class.getSimpleName();

	/** Identifies highlighted journey Id **/
	private static final String ARGUMENT_KEY_HIGHLIGHTED_ID =
			TAG + ".ARGUMENT_KEY_HIGHLIGHTED_ID";
	/**
	 * Stays null unless the arguments carry a highlighted id.
	 */
	protected String highlightedId;

	/** Identifies highlighted visitNumber **/
	private static final String ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER =
			TAG + ".HIGHLIGHTED_VISIT_NUMBER_ARGUMENT_KEY";
	/**
	 * Keeps the int default 0 when the arguments hold no visit number.
	 */
	protected int highlightedVisitNumber;

	/**
	 * Cleared in onResume, so the message item is initialized once after every resume.
	 */
	protected boolean isMessageItemInitialized;

	protected StaticMapDataFacadeSync staticMapDataFacade;
	/** The RecyclerView which displays the predictions list. */
	protected CustomRecyclerView recyclerView;
	/** RecyclerView Adapter for prediction list */
	protected PredictionRecyclerAdapter predictionRecyclerAdapter;

	/** ViewModel Object for prediction RecyclerView */
	public PredictionViewModel predictionViewModel;

	/** Provider for JourneyAnalysis and Predictions */
	protected UraPredictionsResponseProvider provider = null;
	/** Indicates whether provider for journey data is querying */
	protected boolean isQueryStarted = false;

	/** Comparator used for sorting the predictions */
	protected Comparator<UraPredictionResponse> comparator = new Comparator<UraPredictionResponse>() {
		@Override
		public int compare(UraPredictionResponse o1, UraPredictionResponse o2) {
			// Sorting order is left to the subclass. The provider receives this comparator through
			// willSortPredictions.
			return compareForSorting(o1, o2);
		}
	};

	/** Handler for removal of obsolete predictions from the list and cyclic query. */
	private Handler cyclicUpdateHandler;

	/** Runnable instance periodically removes obsolete predictions from the list
	 *  and refreshes the predictions list by reloading the prediction time view.
	 */
	private final Runnable cyclicUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (Log.D) Log.d(TAG, "cyclicUpdateRunnable - run()");

			// Each run removes outdated predictions, refreshes the list and then posts itself
			// again. stopCyclicUpdater nulls the handler, and the null check below keeps a run
			// already in progress from posting again.
			provider.removeObsoletePredictions();
			onUpdateData();

			// Restart the cyclic handler periodically at polling frequency:
			if(cyclicUpdateHandler != null) {
				// The interval is in seconds and postDelayed takes milliseconds. The 1000L factor
				// makes the product a long, so 30 s becomes 30000 ms without int overflow.
				final long updateDelay = 1000L * getPollingIntervalInS();
				cyclicUpdateHandler.postDelayed(this, updateDelay);
			}
		}
	};

	/**
	 * Read from the configuration on every post, so a changed interval applies from the next cycle
	 * on.
	 */
	private int getPollingIntervalInS() {
		return Configuration.getConfiguration().getServer().getPolling().getIntervalInS();
	}

	public PredictionsFragment() {
		if (Log.D) Log.d(TAG, "new PredictionsRecyclerFragment()");
	}
	
	
	/*-------------------------------------------------------------------------------------
	 * Creating instances with arguments
	 *-------------------------------------------------------------------------------------*/

	/**
	 * Adds to the passed Bundle the arguments used to instantiate this Fragment
	 * 
	 * @param args to which to add the arguments (must be non-null)
	 * @param highlightedId identifying the Journey to show
	 * @param visitNumber identifying the visit to highlight
	 */
	protected static void addInstanceArgs(
			final Bundle args,
			final String highlightedId,
			final int visitNumber) {

		if (Log.D) Log.d(TAG, "addInstanceArgs()");

		args.putString(ARGUMENT_KEY_HIGHLIGHTED_ID, highlightedId);
		args.putInt(ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER, visitNumber);
	}

	
	/*-------------------------------------------------------------------------------------
	 * Life cycle overrides
	 *-------------------------------------------------------------------------------------*/

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Log.I) Log.i(TAG, "onAttach()");

		// Create the provider
		provider = new UraPredictionsResponseProvider(getActivity());
		// Set this as the provider listener:
		provider.setListener(this);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.D) Log.d(TAG, "onCreate()");

		staticMapDataFacade = new StaticMapDataFacadeSync(getActivity());
		// readFinalArguments calls getArguments() without a null check. Arguments must be set, for
		// example with addInstanceArgs, before the fragment is created.
		readFinalArguments();

	}

	/**
	 * Reads the Fragment's arguments and applies them to their final properties. 
	 */
	protected void readFinalArguments() {
		if (Log.D) Log.d(TAG, "readFinalArguments()");
		if(getArguments().containsKey(ARGUMENT_KEY_HIGHLIGHTED_ID)){
			highlightedId =
					getArguments().getString(ARGUMENT_KEY_HIGHLIGHTED_ID);
		}

		if(getArguments().containsKey(ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER)){
			highlightedVisitNumber =
					getArguments().getInt(ARGUMENT_KEY_HIGHLIGHTED_VISIT_NUMBER);
		}

	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		if (Log.I) Log.i(TAG, "onStart()");
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (Log.D) Log.d(TAG, "onResume()");
		// Makes the next onFinishProcessingUraQuery initialize the message item again.
		isMessageItemInitialized = false;
	}

	/**
	 * Subclasses must have set predictionRecyclerAdapter and predictionViewModel before calling
	 * this. Fetching starts first, then the click listener and the highlighted departure are
	 * applied.
	 */
	public void startQuery() {
		// Start loading response data from server:
		startFetchingData();
		predictionRecyclerAdapter.setListener(this);
		predictionViewModel.setHighlightedDeparture(highlightedId, highlightedVisitNumber);
	}


	@Override
	public void onPause() {
		super.onPause();
		if (Log.D) Log.d(TAG, "onPause()");
		// Both the handler loop and the provider are stopped, so nothing keeps updating the list
		// while the fragment is paused.
		stopCyclicUpdater();

		// Stop loading JourneyAnalysis and Predictions response data from the server:
		stopFetchingData();
	}

	
	/**
	 * Detaches the Runnable that periodically updates the predictions.
	 */
	protected void stopCyclicUpdater() {
		if (cyclicUpdateHandler != null ) {
			cyclicUpdateHandler.removeCallbacks(cyclicUpdateRunnable);
			// Setting the handler to null also tells a run already in progress not to post again.
			cyclicUpdateHandler = null;
		}
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (Log.D) Log.d(TAG, "onDestroyView()");
		tearDownViews();
	}

	
	/**
	 * Unregisters all listeners from the view objects
	 */
	private void tearDownViews() {
		if (Log.D) Log.d(TAG, "tearDownViews()");

		// recyclerView and predictionRecyclerAdapter must be set by now. The adapter is detached
		// from the view before it is disposed.
		recyclerView.setAdapter(null);
		predictionRecyclerAdapter.dispose();
	}
	
	
	/*-------------------------------------------------------------
	 * User interaction handling:
	 *-------------------------------------------------------------*/

	@Override
	public void onItemClick(int position) {
		// Footer rows retry the search and message rows open the messages. Header rows are
		// ignored, and every other row is an entry.
		if(predictionViewModel.getItemType(position) == R.id.footer_type){
			retrySearch();
		} else if(predictionViewModel.getItemType(position) == R.id.message_type){
			onMessagesClicked();
		} else if(predictionViewModel.getItemType(position) != R.id.header_type) {
			// Extra rows sit in front of the entries. With getExtraIndexes() returning 2, position
			// 5 maps to entry 3.
			onEntryItemClick(position - predictionViewModel.getExtraIndexes());
		}
	}

	private void retrySearch() {
		// A retry restarts fetching and shows the "updating" text in the footer until the next
		// result or failure.
		startFetchingData();
		predictionViewModel.updateFooterAttributes(
				getResources().getString(R.string.updating),
				true,
				false);
	}

	/**
	 * Starts loading JourneyAnalysis and Predictions data from a server.  
	 */
	protected void startFetchingData() {
		// The cyclic updater is stopped only after the provider has started. While the provider
		// polls, the handler loop is off, and only the failure callbacks start it again.
		isQueryStarted = true;

		// Start the periodic removal of obsolete prediction items,
		// and load the predictions data from the server:
		provider.startRemovingObsoletePredictions();
		provider.startServerUpdates();

		// Everything starts anew, so detach the cyclic update handler from the previous run:
		stopCyclicUpdater();
	}

	/**
	 * Stops loading JourneyAnalysis and Predictions data from a server.  
	 */
	public void stopFetchingData() {
		// provider is created in onAttach. This public method may be called before that, and then
		// it does nothing.
		if(provider != null){
			isQueryStarted = false;
			provider.stopServerUpdates();
			provider.stopRemovingObsoletePredictions();
		}
	}
	
	
	/**
	 * Builds a text dump of the shown departures. Any exception is written into the text, so a
	 * string is always returned.
	 */
	protected String filteredPredictionsToString() {
		String outputString = "Displayed Departures:\n";
		try {
			for ( UraStopInformationResponse prediction : provider.getFilteredPredictions() )
				outputString += "\t" + prediction.toString() + "\n";
		} catch (Exception e) {
			outputString += "\tException occured while compiling list of predictions: " +
					e.getLocalizedMessage() + "\n";
		}
		outputString += "\n";
		
		return outputString;
	}
	
	
	protected String unfilteredPredictionsToString() {
		String outputString = "All Departures:\n";
		try {
			for ( UraStopInformationResponse prediction : provider.getUnfilteredPredictions() )
				outputString += "\t" + prediction.toString() + "\n";
		} catch (Exception e) {
			outputString += "\tException occurred while compiling list of predictions: " +
					e.getLocalizedMessage() + "\n";
		}
		outputString += "\n";
		
		return outputString;
	}
	

	/*-------------------------------------------------------------------------------------
	 * UraPredictionResponseProviderListener implementations
	 *-------------------------------------------------------------------------------------*/

	@Override
	public void onUpdateData() {
		predictionViewModel
				.updateResponses(provider.getFilteredPredictions());
	}

	@Override
	public void addPrediction(final int newItemIndex) {
		predictionViewModel.newResponse(newItemIndex, provider.getFilteredPredictions());
	}

	@Override
	public void movePrediction(final int previousIndex, final int newIndex) {
		predictionViewModel.moveResponse(previousIndex, newIndex, provider.getFilteredPredictions());
	}

	@Override
	public void removePrediction(final int obsoleteItemIndex) {
		predictionViewModel.removeResponse(obsoleteItemIndex, provider.getFilteredPredictions());
	}

	@Override
	public void onUpdateItemWithDepartureTime(final int itemIndex) {
		predictionViewModel.updateResponse(itemIndex, provider.getFilteredPredictions());
	}

	@Override
	public boolean overridePrediction(
			final UraPredictionResponse currentItem,
			final UraPredictionResponse newItem) {

		// The listener gets (current, new) while the subclass method takes (new, current), so the
		// arguments are swapped here.
		return replacesOldResponse(newItem, currentItem);
	}

	/**
	 * Decides whether a new prediction replaces the current one.
	 * 
	 * @param newItem response of the new prediction
	 * @param currentItem response of current prediction
	 * @return true if the old prediction is replaced by the new one,
	 *         false if it is retained
	 */
	protected abstract boolean replacesOldResponse(
			final UraPredictionResponse newItem, final UraPredictionResponse currentItem);


	@Override
	public Comparator<UraPredictionResponse> willSortPredictions() {
		// Returns the same comparator instance on every call.
		return comparator;
	}

	/**
	 * Compare two predictions for sorting them in a specified order.
	 * 
	 * @param prediction1 the first predictions to compare
	 * @param prediction2 the second predictions to compare
	 * @return value comparison result with appropriate cases in subclasses
	 */
	protected abstract int compareForSorting(
			final UraPredictionResponse prediction1,
			final UraPredictionResponse prediction2);

	@Override
	public void onFinishProcessingUraQuery() {
		// The footer shows the update time after every query. The message item is initialized only
		// on the first query after a resume.
		setStatusTextToUpdated();
		// Initialize the message item once after each resume:
		if (!isMessageItemInitialized) {
			// Resets the message attributes before the subclass fills in the messages.
			predictionViewModel.updateMessageAttributes(null);
			onUpdateDisplayedMessages();
			isMessageItemInitialized = true;
		}
	}

	/**
	 * The URA meta message list grows in size and data box needs to update.
	 */
	protected abstract void onUpdateDisplayedMessages();

	
	
	@Override
	public void onFailWithoutUraServer() {
		// On every failure the provider's server updates stop. The cyclic updater then keeps
		// removing outdated predictions and refreshing the list at the polling interval.
		// stopFetchingData does not touch the handler, so it survives this order.
		startCyclicUpdater();
		stopFetchingData();
		abortWithoutUraServer();
	}

	@Override
	public void onFailWithoutInternetConnection() {
		startCyclicUpdater();
		stopFetchingData();
		abortWithoutInternetConnection();
	}

	@Override
	public void onFailWithUnknownException(final Exception e) {
		startCyclicUpdater();
		stopFetchingData();
		abortWithUnknownException();
	}

	@Override
	public void onFailGettingResponse() {
		startCyclicUpdater();
		stopFetchingData();
		abortWithoutResponse();
	}
	

	/**
	 * Sets the "updated" status text with the current time as the footer text. 
	 */
	private void setStatusTextToUpdated() {
		if (Log.D) Log.d(TAG, "setStatusTextToUpdated()");

		// Without a context the footer text is null, but the footer is still updated.
		String footerText = null;
		if(getContext() != null){
			footerText = AppTimeUtils.getUpdatedStatusText(
					getContext(),
					System.currentTimeMillis());
		}
		predictionViewModel.updateFooterAttributes(footerText, false, false);
	}

	
	/**
	 * Attaches a Runnable that requests the URA server periodically.
	 */
	private void startCyclicUpdater() {
		if (Log.D) Log.d(TAG, "startCyclicUpdater()");

		// Start a handler that requests the server periodically for new data:
		cyclicUpdateHandler = new Handler();
		// new Handler() binds to the looper of the calling thread, so this must run on a thread
		// that has one.
		final long updateDelay = 1000L * getPollingIntervalInS();
		cyclicUpdateHandler.postDelayed(cyclicUpdateRunnable, updateDelay);
	}
	
	
	/**
	 * Informs the user about inability to access URA server to obtain vehicle predictions.
	 */
	protected void abortWithoutUraServer() {
		if (Log.D) Log.d(TAG, "abortWithoutUraServer()");

		// A detached fragment gets a null footer text instead of a resource lookup. The same
		// applies to the other abort methods.
		String footerText = null;
		if(getContext() != null){
			footerText = getResources().getString(
					R.string.no_ura_data_available_message);
		}
		predictionViewModel.updateFooterAttributes(footerText, false, true);
	}
	
	
	/**
	 * Informs the user about there being no access to a network of any kind.
	 */
	protected void abortWithoutInternetConnection() {
		if (Log.D) Log.d(TAG, "abortWithoutInternetConnection()");

		String footerText = null;
		if(getContext() != null){
			footerText =getResources().getString(
					R.string.no_network_available_message);
		}
		predictionViewModel.updateFooterAttributes(footerText, false, true);
	}


	/**
	 * Informs the user about an exception that is not due to missing availability of an URA server.
	 */
	protected void abortWithUnknownException() {
		if (Log.D) Log.d(TAG, "abortWithUnknownException()");

		String footerText = null;
		if(getContext() != null){
			footerText = getResources().getString(
					R.string.unknown_connection_error_message);
		}
		predictionViewModel.updateFooterAttributes(footerText, false, true);
	}


	/**
	 * Informs the user about being unable to retrieve predictions data
	 * due to issues that are independent of missing network access.
	 */
	public void abortWithoutResponse() {
		if (Log.D) Log.d(TAG, "abortWithoutResponse()");

		String footerText = null;
		if(getContext() != null){
			footerText = getResources().getString(
					R.string.data_transmission_failed_message);
		}
		predictionViewModel.updateFooterAttributes(footerText, false, true);
	}

	
	/*-------------------------------------------------------------------------------------
	 * Abstract methods
	 *-------------------------------------------------------------------------------------*/

	/**
	 * The entry item was clicked.
	 * 
	 * @param entryNumber the number (zero-based) of the entry clicked
	 */
	protected abstract void onEntryItemClick(int entryNumber);


	protected abstract void onMessagesClicked();

}

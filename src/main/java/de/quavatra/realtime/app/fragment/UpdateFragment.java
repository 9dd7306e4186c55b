package de.quavatra.realtime.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdater;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterFacade;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterHelper;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterHelperHandler;
import de.quavatra.realtime.app.util.ErrorReporter;
import de.quavatra.realtime.app.util.Log;

/**
 * <b> Content Fragment - You may only add this fragment to its according holder activity, as it expects to have certain functionalities </b>
 * 
 * 
 * Appears when user wants to download a map data update.
 */
public class UpdateFragment extends Fragment {

	static final String TAG = UpdateFragment.class.getSimpleName();

	private RelativeLayout root = null;

	private TextView descriptionLabel = null; // tells what's happening
	private TextView hintLabel = null; // tells what will happen
	private Button downloadButton = null;
	private Button okButton = null;
	private ProgressBar progressBar = null;
	private View horizontalDivider = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Log.D) Log.d(TAG, "onCreateView()");

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		root = (RelativeLayout)inflater.inflate(R.layout.fragment_update, container, false);
		findViews();
		initViews();

		return root;
	}

	/**
	 * Finds all relevant views in <i>root</i>. Called from onCreateView().
	 */
	private void findViews() {
		if (Log.D) Log.d(TAG, "findViews()");

		descriptionLabel = (TextView)root.findViewById(R.id.messageTextView);
		hintLabel = (TextView)root.findViewById(R.id.hintTextView);
		horizontalDivider = (View)root.findViewById(R.id.horizontalDivider);

		downloadButton = (Button)root.findViewById(R.id.downloadButton);
		okButton = (Button)root.findViewById(R.id.okButton);
		progressBar = (ProgressBar)root.findViewById(R.id.progressBar);
	}

	/**
	 * Initializes the views of this fragment before it is connected to any signals. Is called
	 * from onCreateView().
	 */
	private void initViews() {
		if (Log.D) Log.d(TAG, "initViews()");

		// Start state has empty text and no controls. The first visible state is set in onResume.
		descriptionLabel.setText(null);
		hintLabel.setVisibility(View.GONE);
		horizontalDivider.setVisibility(View.INVISIBLE);

		// INVISIBLE keeps the button's space in the layout, while GONE removes it. The state
		// methods below keep this distinction for each view.
		downloadButton.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		if (Log.D) Log.d(TAG, "onResume");
		super.onResume();

		// Registered before the updater state is read, so a state change after that snapshot still
		// reaches the GUI.
		registerListeners();
		// A running updater means an update is already under way. Its current state is shown
		// instead of starting a fresh server check.
		if (!new StaticMapDataBaseUpdaterHelper(getActivity()).isUpdaterRunning()) {
			startCheckingForUpdates();
		} else {
			updateGuiWithServiceState(StaticMapDataBaseUpdaterFacade.getFacade().getLastServiceState());
		}
	}

	/**
	 * Called from onResume().
	 */
	private void registerListeners() {
		if (Log.D) Log.d(TAG, "registerListeners()");

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpdateService();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the whole host activity, not only this fragment.
				getActivity().finish();
			}
		});

		// The facade comes from a static accessor, so this listener is removed in onPause to stop
		// state callbacks reaching a paused fragment.
		StaticMapDataBaseUpdaterFacade.getFacade().addStaticMapDataBaseUpdaterListener(
				mapDataBaseUpdaterListener);
	}

	@Override
	public void onPause() {
		if (Log.D) Log.d(TAG, "onPause");
		super.onPause();

		unregisterListeners();
	}

	/**
	 * Called from onPause().
	 */
	private void unregisterListeners() {
		if (Log.D) Log.d(TAG, "unregisterListeners()");

		// Cleared so that clicks while paused do nothing.
		downloadButton.setOnClickListener(null);
		okButton.setOnClickListener(null);
		StaticMapDataBaseUpdaterFacade.getFacade().removeStaticMapDataBaseUpdaterListener(
				mapDataBaseUpdaterListener);
	}

	/**
	 * Checks for updates, but doesn't actually start downloading anything until the user confirmed
	 * that she wants to download.
	 */
	private void startCheckingForUpdates() {
		if (Log.D) Log.d(TAG, "startCheckingForUpdates()");

		// The progress state is shown before the request, since the result only arrives later
		// through the callback.
		updateGuiForCheckingForUpdates();

		StaticMapDataBaseUpdaterHelper updater = new StaticMapDataBaseUpdaterHelper(getActivity());
		updater.getServerBaseVersion(new StaticMapDataBaseUpdaterHelperHandler() {
			@Override
			public void onGotServerBaseVersion(String newBaseVersion) {
				onBaseVersionReceived(newBaseVersion);
			}

			@Override
			public void onFailGettingServerBaseVersion(Exception e) {
				onExceptionOccurred(e);
			}
		});
	}

	/**
	 * This method is part of {@link startCheckingForUpdates} and is called when the base version has
	 * successfully been read from the server.
	 * 
	 * @param newBaseVersion
	 *            - The base version provided by the server.
	 */
	private void onBaseVersionReceived(String newBaseVersion) {
		StaticMapDataFacadeSync sync = new StaticMapDataFacadeSync(getActivity());
		String currentBaseVersion = sync.getBaseVersion();
		if (null == currentBaseVersion) {
			if (Log.E) Log .e( TAG, "onBaseVersionReceived() - Could not read local base version. " +
					"Ignoring event.");
			// The GUI stays in the checking state with the progress bar shown, and no error is
			// displayed.
			return;
		}

		// Only exact string equality counts as up to date, and only that case records the check
		// time. Any other server version offers a download.
		if (currentBaseVersion.equals(newBaseVersion)) {
			updateGuiForDataIsUpToDate();
			sync.setLastUpdateToNow();
		} else {
			updateGuiForUpdateAvailable();
		}

	}

	/**
	 * Is called when reading the base version from the server failed.
	 * 
	 * @param exception
	 *            - The exception that occurred.
	 */
	private void onExceptionOccurred(Exception exception) {
		if (Log.E) Log .e(TAG, "onExceptionOccurred() - An error occurred while performing a data onJourneyUpdate.", exception);
		updateGuiForError();
	}

	/**
	 * Downloads updates and installs them into the application's database. Is called after the user
	 * confirmed that she wants to download updates.
	 */
	private void startUpdateService() {
		// The GUI is not changed here. It follows the states the facade reports to
		// mapDataBaseUpdaterListener.
		StaticMapDataBaseUpdaterFacade.getFacade().startDataUpdate();
	}

	//////////////////////////////////////////////////////////////////////
	// MapDataBaseUpdaterService
	//////////////////////////////////////////////////////////////////////

	private StaticMapDataBaseUpdaterFacade.StaticMapDataBaseUpdaterListener mapDataBaseUpdaterListener = new StaticMapDataBaseUpdaterFacade.StaticMapDataBaseUpdaterListener() {

		@Override
		public void onServiceStateChanged(StaticMapDataBaseUpdater.UpdaterState state) {
			if (Log.V) Log.v(TAG, "onServiceStateChanged()");

			updateGuiWithServiceState(state);
		}

	};

	/**
	 * 
	 * Assuming the user triggered the service, and is now informed about its state.
	 * 
	 * @param currentState
	 *            - The current state of the updater.
	 */
	private void updateGuiWithServiceState(StaticMapDataBaseUpdater.UpdaterState currentState) {
		if (Log.D) Log.d(TAG, "updateGuiWithServiceState() - Updater has changed state to " + currentState);

		switch (currentState) {
		// A failed update and a failed version check end in the same error GUI.
		case FAILED:
			handleFailedUpdate();
			break;
		case FINISHED:
			handleSuccessfulUpdate();
			break;
		case INITIALIZING:
			updateGuiForInitializingState();
			break;
		case DOWNLOADING_UPDATES:
			updateGuiForDownloadingUpdatesState();
			break;
		case PROCESSING_UPDATES:
			updateGuiForProcessingUpdatesState();
			break;
		case FINISHING:
			updateGuiForFinishingState();
			break;
		// Any other state leaves the GUI unchanged.
		default:
			break;
		}
	}

	private void handleSuccessfulUpdate() {
		if (Log.D) Log.d(TAG, "handleSuccessfulUpdate()");
		updateGuiForFinishedState();
	}

	private void handleFailedUpdate() {
		if (Log.D) Log.d(TAG, "handleFailedUpdate()");
		updateGuiForError();

	}

	/**
	 * Sends only general information about this fragment. No exception or extra details are
	 * passed.
	 */
	public void onReportError() {
		ErrorReporter reporter = new ErrorReporter(getActivity());
		reporter.reportError(reporter.generalInformation(UpdateFragment.class), null, null);
	}

	//////////////////////////////////////////////////////////////////////
	// GUI - state updates
	//////////////////////////////////////////////////////////////////////

	private void updateGuiForCheckingForUpdates() {
		if (Log.D) Log.d(TAG, "updateGuiForCheckingForUpdates()");

		updateGuiForIntermediateState(R.string.checking_for_updates);
	}

	/**
	 * Is called, when a check for updates showed that no updates are available.
	 */
	private void updateGuiForDataIsUpToDate() {
		
		
		if (Log.D) Log.d(TAG, "updateGuiForDataIsUpToDate()");

		descriptionLabel.setText(R.string.data_is_up_to_date);
		hideProgressBarAndHintText();
		okButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.INVISIBLE);
		horizontalDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * Is called, when a check for updates showed that updates are available.
	 */
	private void updateGuiForUpdateAvailable() {
		if (Log.D) Log.d(TAG, "updateGuiForUpdateAvailable()");

		descriptionLabel.setText(R.string.update_available);
		progressBar.setVisibility(View.GONE);
		hintLabel.setVisibility(View.VISIBLE);
		hintLabel.setText(R.string.download_info);
		okButton.setVisibility(View.INVISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		horizontalDivider.setVisibility(View.VISIBLE);
	}

	////////////////////////////////////////////
	// second grade updates - called on state-change only
	/////////////////////////////////////////////

	private void updateGuiForInitializingState() {
		if (Log.D) Log.d(TAG, "updateGuiForInitializingState()");
		updateGuiForIntermediateState(R.string.initializing_update);
	}

	private void updateGuiForDownloadingUpdatesState() {
		if (Log.D) Log.d(TAG, "updateGuiForDownloadingUpdatesState()");

		updateGuiForIntermediateState(R.string.downloading_update);
	}

	private void updateGuiForProcessingUpdatesState() {
		if (Log.D) Log.d(TAG, "updateGuiForProcessingUpdatesState()");

		updateGuiForIntermediateState(R.string.processing_update);
	}

	private void updateGuiForFinishingState() {
		if (Log.D) Log.d(TAG, "updateGuiForFinishingState()");

		updateGuiForIntermediateState(R.string.update_finishing);
	}

	//////////////////////////////////////////////////
	// third grade updates: Called from second grade updates
	/////////////////////////////////////////////////

	/**
	 * Called by the four state change methods above and by updateGuiForCheckingForUpdates().
	 * 
	 * @param description
	 *            - String resource id telling what's happening.
	 */
	private void updateGuiForIntermediateState(int description) {
		if (Log.D) Log.d(TAG, "updateGuiForIntermediateState");
		// description must be a string resource id, not literal text.
		descriptionLabel.setText(description);
		progressBar.setVisibility(View.VISIBLE);
		showHintLabelForIntermediateState();
		okButton.setVisibility(View.INVISIBLE);
		downloadButton.setVisibility(View.INVISIBLE);
		// Both buttons and the divider are hidden while work is in progress. This leaves no button
		// to start a second download or to close the activity.
		horizontalDivider.setVisibility(View.INVISIBLE);
	}

	private void showHintLabelForIntermediateState() {
		if (Log.V) Log.v(TAG, "showHintLabelForIntermediateState()");
		hintLabel.setText(R.string.update_process_info);
		hintLabel.setVisibility(View.VISIBLE);
	}

	private void updateGuiForFinishedState() {
		if (Log.D) Log.d(TAG, "updateGuiForFinishedState()");

		descriptionLabel.setText(R.string.update_complete);
		hideProgressBarAndHintText();
		okButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.INVISIBLE);
		horizontalDivider.setVisibility(View.VISIBLE);
	}

	private void updateGuiForError() {
		if (Log.D) Log.d(TAG, "updateGuiForError()");

		progressBar.setVisibility(View.GONE);
		descriptionLabel.setText(R.string.update_failed);
		hideProgressBarAndHintText();
		okButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.INVISIBLE);
		horizontalDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * Helper method to allow for code reuse (These two commands are used in a variety of methods).
	 * Call from respective state changes only.
	 */
	private void hideProgressBarAndHintText() {
		if (Log.D) Log.d(TAG, "hideProgressBarAndHintText()");
		progressBar.setVisibility(View.GONE);
		hintLabel.setVisibility(View.GONE);
	}

}

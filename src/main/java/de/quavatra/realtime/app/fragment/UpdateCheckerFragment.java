package de.quavatra.realtime.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterHelper;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterHelperHandler;
import de.quavatra.realtime.app.util.Log;

/**
 * Presents the user with the information that an update is available. 
 * This is realised through a call-back to the parent, which calls {@link onBaseVersionUpdateAvailable}.
 * It is up to the parent to bring the user the notification.
 */
@SuppressLint("HandlerLeak")
public class UpdateCheckerFragment extends Fragment {

	// broadcast
	public static final String CHECK_BASE_VERSION = "de.quavatra.realtime.app.fragment.UpdateCheckerFragment.CHECK_BASE_VERSION";
	/**
	 * Recreated on every resume. The same instance must be passed to unregisterReceiver in
	 * onPause.
	 */
	private BroadcastReceiver receiver;
	
	private static final String TAG = UpdateCheckerFragment.class.getName();

	// this listener will receive info about whether an update is available
	private OnBaseVersionUpdateAvailableListener onBaseVersionUpdateAvailableListener = null;

	// checks periodically whether an update is available
	private StaticMapDataBaseUpdaterHelper updateHelper;
	/**
	 * Created in onAttach on the calling thread's looper, so updateChecker runs on that thread. It
	 * is null until attach, which the start and stop methods guard against.
	 */
	private Handler updateCheckerHandler = null;

	// The handler periodically executes this, thus checking for updates
	private Runnable updateChecker = new Runnable() {
		public void run() {
			if (Log.V) Log.v(TAG, "updateChecker.run()");
			checkForUpdates();
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// Lifecycle
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		if (Log.D) Log.d(TAG, "onAttach()");

		try {
			// The host activity must implement the listener. A host that does not fails at once
			// with a message naming it.
			onBaseVersionUpdateAvailableListener = (OnBaseVersionUpdateAvailableListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException (activity.toString()
					+ " must implement OnBaseVersionUpdateAvailableListener");
		}

		updateHelper = new StaticMapDataBaseUpdaterHelper(activity);
		updateCheckerHandler = new Handler();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Log.D) Log.d(TAG, "onResume()");

		initializeReceiver();
		// Registered only while resumed, so a CHECK_BASE_VERSION broadcast sent while paused does
		// not start polling.
		LocalBroadcastManager.getInstance( getActivity()).registerReceiver(receiver, new IntentFilter(CHECK_BASE_VERSION));
		startCheckingForUpdates();
	}

	private void initializeReceiver() {
		if (Log.D) Log.d(TAG, "initializeReceiver()");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Log.D) Log.d(TAG, "onReceive()");

				if (intent.getAction().equals( CHECK_BASE_VERSION)) {
					restartCheckingForUpdates();
				}
			}
		};
	}
	
	private void startCheckingForUpdates() {
		if (Log.D) Log.d(TAG, "startCheckingForUpdates()");

		if ( null != updateCheckerHandler) {
			// The first check runs when the message queue reaches it. Later checks are rescheduled
			// only from compareBaseVersions.
			updateCheckerHandler.post(updateChecker);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Log.D) Log.d(TAG, "onPause()");

		// Removes any pending check so polling pauses with the fragment. onResume posts a fresh
		// one.
		stopCheckingForUpdates();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private void stopCheckingForUpdates() {
		if (Log.D) Log.d(TAG, "stopCheckingForUpdates()");

		if ( null != updateCheckerHandler) {
			updateCheckerHandler.removeCallbacks(updateChecker);
		}
	}
	
	public void restartCheckingForUpdates() {
		if (Log.D) Log.d(TAG, "restartCheckingForUpdates()");

		try {
			// Stopping first keeps a single chain of checks. Posting without removing could leave
			// two checks, each rescheduling itself.
			stopCheckingForUpdates();
		} catch (Exception e) {
			if (Log.W) Log.w(TAG, "restartCheckingForUpdates() - Could not stop updateChecker Runnable", e);
		}
		startCheckingForUpdates();
	}

	///////////////////////////////////////////////////////////////////////////
	// Update logic
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Checks whether updates of the static data are available. This method should not be called by
	 * activities. It just serves as a convenient place for logging.
	 */
	private void checkForUpdates() {
		if (Log.V) Log.v(TAG, "checkForUpdates()");
		queryServerForBaseVersion();
	}

	/**
	 * Gets the version of the static map data provided on the update webserver.
	 */
	private void queryServerForBaseVersion() {
		if (Log.V) Log.v(TAG, "queryServerForBaseVersion()");
		// While the updater runs, no query is made and nothing is rescheduled. Polling then
		// resumes only on the next restart or resume.
		if (null != updateHelper && !updateHelper.isUpdaterRunning()) {
			updateHelper.getServerBaseVersion(new StaticMapDataBaseUpdaterHelperHandler() {
				@Override
				public void onGotServerBaseVersion(String serverVersion) {
					compareBaseVersions(serverVersion);
				}
				@Override
				public void onFailGettingServerBaseVersion(Exception e) {
					// A failed query schedules no further check.
					if (Log.E) Log .e(
							TAG, "queryServerForBaseVersion - Update check " + "failed.", e);
				}
			});
		}
	}

	/**
	 * Checks whether a newer version of the static map data is available and notifies the listener accordingly.
	 * @param serverVersion: Version of the static map data stored on the server (as String)
	 */
	private void compareBaseVersions(String serverVersion) {
		if (Log.V) Log.v(TAG, "compareBaseVersions()");
		// A reply that arrives while paused or detached is dropped; onResume checks again.
		if (!isResumed()) return;

		StaticMapDataFacadeSync sync = new StaticMapDataFacadeSync(getActivity());
		if (null == sync.getBaseVersion()) {
			if (Log.E) {
				Log.e(TAG, "compareBaseVersions() - Cannot read local base version. " +
						"Something must have corrupted the life-cycle of the app." +
						" Terminating background polling for updates");
			}
			// Returning skips the reschedule below, so polling ends until the next restart or
			// resume.
			return;
		}

		// Equal strings record the check time. Any difference, older or newer, notifies the
		// listener. In both cases the next check is posted 60 * 60 * 1000 = 3,600,000 ms, one
		// hour, later.
		if (serverVersion.equals(sync.getBaseVersion())) {
			// versions match, so remember the time of this successful check
			sync.setLastUpdateToNow();
		} else {
			// notify listener
			onBaseVersionUpdateAvailableListener.onBaseVersionUpdateAvailable(sync.getBaseVersion(), serverVersion);
		}
		// and start polling again in one hour anyways :), replacing a check that is still pending
		updateCheckerHandler.removeCallbacks(updateChecker);
		updateCheckerHandler.postDelayed(updateChecker, 60 * 60 * 1000);
	}
	
	
	/**
	 * This listener is called whenever an update for the map static data is available
	 */
	public interface OnBaseVersionUpdateAvailableListener {
		
		/**
		 * Tells the listener there is a new update.
		 * 
		 * @param baseVersion
		 *            - The version of the local map data set.
		 * @param newBaseVersion
		 *            - The version of the map data to update
		 */
		void onBaseVersionUpdateAvailable(String baseVersion, String newBaseVersion);
	}
}

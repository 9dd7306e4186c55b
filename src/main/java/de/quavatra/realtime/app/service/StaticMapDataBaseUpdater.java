/*
 * Runs one update of the stored stop-point data as a bound foreground service. Binding takes a
 * partial wake lock, starts a private looper thread and posts the first step onto it. On that
 * thread the steps run in order: fetch the server base version, compare it with the stored one
 * and, when they differ, open an update transaction, download stop points through a one-time
 * query, write them and close the transaction with the new version. Each step moves the shared
 * state field, and each change is sent to the registered Messenger with the state's ordinal.
 * Success and failure both end in stop, which releases the wake lock, stops the service and quits
 * the looper.
 */
package de.quavatra.realtime.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.delegate.DefaultNotificationFactory;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.OperationAreaProvider;
import de.quavatra.realtime.app.util.UraAppClient;
import de.quavatra.realtime.app.util.UraAppClientListener;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This service is responsible for managing updates of the static map data base.
 * It is started using bindService() with a BIND_AUTO_CREATE flag.
 */
public class StaticMapDataBaseUpdater extends Service {

	/**
	 * Message code used when the state of the service changes.
	 */
	public static final int STATE_CHANGED_MESSAGE_CODE = 42;
	
	private final static String TAG = StaticMapDataBaseUpdater.class.getSimpleName();
	/**
	 * Created in onCreate; it reads the stored base version and receives the stop points inside an
	 * update transaction.
	 */
	private StaticMapDataFacadeSync dataFacade = null;
	/**
	 * Server version kept from the comparison step so that onFinishProcessing can commit it
	 * through endUpdateTransaction.
	 */
	private String newBaseVersion = null;
	/**
	 * Handler of the looper thread made in setupThread; the steps after onBind are posted here,
	 * and stop quits its looper.
	 */
	private Handler serviceThreadHandler = null;
	private final IBinder binder = new StaticMapDataBaseUpdaterBinder();
	/**
	 * Current step of the run; changed only through setState, which notifies the client when the
	 * value actually changes.
	 */
	private UpdaterState state = UpdaterState.INITIALIZING;
	/**
	 * Partial wake lock acquired in onBind and released in stop, keeping the CPU running while an
	 * update is in progress.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Receiver of state-change messages, set by a bound component through setClient; while null,
	 * state changes are not sent anywhere.
	 */
	private Messenger client = null;

	/**
	 * State messages carry only the ordinal, so the receiver decodes them by indexing values() of
	 * this same enum; FINISHED and FAILED are the end states set by stop.
	 */
	public static enum UpdaterState {
		INITIALIZING,
		CHECKING_UPDATES,
		DOWNLOADING_UPDATES,
		PROCESSING_UPDATES,
		FINISHING,
		FINISHED,
		FAILED
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (Log.I)
			Log.i(TAG, "onCreate()");
		// The service enters the foreground with the default notification before any update work
		// is queued.
		startForeground();
		dataFacade = new StaticMapDataFacadeSync(this);
	}

	private void startForeground() {
		if (Log.D)
			Log.d(TAG, "startForeground()");
		startForeground(R.id.static_data_base_update_notification, DefaultNotificationFactory
				.createDefaultNotification(this));
	}

	/**
	 * Call with bindService(intent, connection, Context.BIND_AUTO_CREATE) to
	 * start the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (Log.I)
			Log.i(TAG, "onBind()");
		// The lock is taken before the work is queued, so the device cannot sleep between binding
		// and the first step.
		acquireWakeLock();
		handleCommand();
		return binder;
	}

	private void acquireWakeLock() {
		if (Log.V)
			Log.v(TAG, "acquireWakeLock()");
		PowerManager powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
		// PARTIAL_WAKE_LOCK keeps the CPU running even while the screen may turn off; the lock is
		// tagged with the class name.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire();
	}

	/**
	 * Method that handles request to start the service.
	 */
	private void handleCommand() {
		if (Log.I)
			Log.i(TAG, "handleCommand()");

		// The thread's Handler must exist before anything is posted, and handleCommand posts as
		// soon as setupThread returns.
		setupThread();
		serviceThreadHandler.post(new Runnable() {
			public void run() {
				getServerBaseVersion();
			}
		});
	}

	/**
	 * Sets up an own thread for this service and waits until it has been
	 * started. This is needed because by default, services run in the Main
	 * thread.
	 */
	private void setupThread() {
		if (Log.I)
			Log.i(TAG, "setupThread()");
		LooperThread thread = new LooperThread();
		thread.start();

		// Loops until run() on the new thread has assigned its Handler; because the field is
		// volatile, that assignment becomes visible here.
		while (thread.threadHandler == null) {
			if (Log.D)
				Log.d(TAG, "Waiting for service thread to start...");
		}
		serviceThreadHandler = thread.threadHandler;
	}

	class LooperThread extends Thread {
		/*
		 * This is a thread class with which we start a new Looper for the
		 * processing of data.
		 */
		public volatile Handler threadHandler = null;

		private LooperThread() {}

		public void run() {
			Looper.prepare();
			// The Handler is created after Looper.prepare, so it is bound to this thread's looper;
			// publishing it ends the wait in setupThread.
			threadHandler = new Handler();
			// Runs the posted runnables until stop quits this looper.
			Looper.loop();
			if (Log.D)
				Log.d(TAG, "Service thread started.");
		}
	}

	private void getServerBaseVersion() {
		if (Log.I)
			Log.i(TAG, "getServerBaseVersion() - Changing state to " + UpdaterState.CHECKING_UPDATES);
		setState(UpdaterState.CHECKING_UPDATES);

		// Both callbacks re-post their work to the service thread, so the comparison or the
		// failure handling runs there whichever thread delivers the result.
		new StaticMapDataBaseUpdaterHelper(this).getServerBaseVersion(new StaticMapDataBaseUpdaterHelperHandler() {
			public void onGotServerBaseVersion(final String serverBaseVersion) {
				serviceThreadHandler.post(new Runnable() {
					public void run() {
						compareServerBaseVersion(serverBaseVersion);
					}
				});
			}

			public void onFailGettingServerBaseVersion(final Exception exception) {
				if (Log.E)
					Log.e(TAG, "Fetching base version from server failed.", exception);
				serviceThreadHandler.post(new Runnable() {
					public void run() {
						stopAfterFailure("Fetching base version from server failed: "
								+ exception.getLocalizedMessage());
					}
				});
			}
		});
	}

	
	/**
	 * This is an event method. Major processing is done in
	 * updateStaticMapData() in case the base versions on the device and the
	 * server are not equal.
	 */
	private void compareServerBaseVersion(String newBaseVersion) { 
		if (Log.I)
			Log.i(TAG, "onGotServerBaseVersion().");
		this.newBaseVersion = newBaseVersion;
		String oldBaseVersion = dataFacade.getBaseVersion();

		// A null version on either side fails the run, unequal versions trigger a download, and
		// equal versions only record the check time. For example, stored A and server B lead to
		// updateStaticMapData, while A and A stamp the last update and finish.
		if (newBaseVersion == null)
			stopAfterFailure("Server base version is null!");
		else if (oldBaseVersion == null)
			stopAfterFailure("ContentProvider base version is null!");
		else if (!oldBaseVersion.equals(newBaseVersion))
			updateStaticMapData(); // Major processing is done here!
		else {
			dataFacade.setLastUpdateToNow();
			stopAfterSuccess();
		}
	}

	private void updateStaticMapData() {
		if (Log.I)
			Log.i(TAG, "updateStaticMapData() - Changing state to " + UpdaterState.DOWNLOADING_UPDATES);
		setState(UpdaterState.DOWNLOADING_UPDATES);

		// The transaction is opened before the query, so the stop points added in
		// onGotUpdatedMapData are committed together by endUpdateTransaction.
		dataFacade.beginUpdateTransaction();
		getUpdatedMapData();
	}

	private void getUpdatedMapData() {
		if (Log.I)
			Log.i(TAG, "getUpdatedMapData()");

		final UraAppClient client = new UraAppClient(this);
		final UraQuery query = new UraQuery();
		// These are the fields requested for each stop point; they fill the
		// UraStopInformationResponse objects that are stored later.
		query.setReturnList(Arrays.asList("stoppointname", "stoppointstate", "towards", "stopid", "stopcode1",
				"stopcode2", "stoppointindicator", "stoppointtype", "latitude", "longitude"));
		
		// The stop point type filter is applied only when it is enabled and non-empty; otherwise
		// the query does not restrict stop point types.
		if (Configuration.getConfiguration().getServer().getStopPointTypeFilter().isEnabled()) {
			List<String> stopPointTypeFilter = Configuration.getConfiguration().getServer().getStopPointTypeFilter().getStopPointTypeFilter();
			if (stopPointTypeFilter.size() > 0) {
				query.setStopPointType(stopPointTypeFilter);
			}
		}

		// Callbacks from UraAppClient.
		client.setListener(new UraAppClientListener() {
			// Collects stop information responses until the query reports that it is finished;
			// responses of other types are dropped.
			private final LinkedList<UraStopInformationResponse> mapData = new LinkedList<UraStopInformationResponse>();
			// Once set, further response or finish callbacks are only logged, so the data is
			// handed on at most once.
			private boolean finishedProcessing = false;

			public void onReceiveUraResponse(UraResponse response) {
				if (finishedProcessing) {
					if (Log.E)
						Log.e(TAG, "ERROR: onReceive called after onFinishProcessingUraQuery!!!");
				} else {
					// Response type 0 is a stop information response.
					if (response.getResponseType() == UraResponse.STOP_INFORMATION_RESPONSE) {
						UraStopInformationResponse uraResponse = (UraStopInformationResponse) response;
						mapData.add(uraResponse);
					}
				}
			}

			public void onFinishProcessingUraQuery() {
				if (finishedProcessing) {
					if (Log.E)
						Log.e(TAG, "ERROR: onFinishProcessingUraQuery called after onFinishProcessingUraQuery!!!");
				} else {
					finishedProcessing = true;
					if (mapData.size() > 0) {
						// To free UI-Thread from costly operations, we enqueue
						// a runnable that does the processing in the other
						// thread.
						serviceThreadHandler.post(new Runnable() {
							public void run() {
								// The posted work iterates a copy of the collected list rather
								// than the listener's own list.
								onGotUpdatedMapData(new LinkedList<UraStopInformationResponse>(mapData));
							}
						});
					} else {
						// An empty result counts as a failure, so endUpdateTransaction is not
						// called when no stop points arrived.
						serviceThreadHandler.post(new Runnable() {
							public void run() {
								stopAfterFailure("No stop point data received from server");
							}
						});
					}
				}
			}

			// Each of these failure callbacks ends the run as FAILED, with its message going only
			// to the log.
			public void onReceiveEmptyUraResponse() {
				stopAfterFailure("The base version on the server is empty. Stopping onJourneyUpdate.");
			}

			public void onFailWithoutUraServer() {
				stopAfterFailure("The server is not available. Stopping onJourneyUpdate.");
			}

			public void onFailWithoutInternetConnection() {
				stopAfterFailure("The Internet connection is not available. Stopping onJourneyUpdate.");
			}

			public void onFailGettingResponse() {
				stopAfterFailure("Couldn't get stop point data from server ");
			}

			public void onFailWithUnknownException(Exception ex) {
				stopAfterFailure("Unknown communication error: " + ex.getLocalizedMessage());
			}
		});

		// The query starts only when the client reports through this callback that it is ready.
		client.setQuery(query, new UraAppClient.OnQueryListener() {
			public void onReadyToStartQuery() {
				client.startOneTimeQuery();
			}
		});
	};

	private void onGotUpdatedMapData(Collection<UraStopInformationResponse> dataSet) {
		if (Log.I)
			Log.i(TAG, "onGotUpdatedMapData() - changing state to " + UpdaterState.PROCESSING_UPDATES);
		setState(UpdaterState.PROCESSING_UPDATES);
		if (Log.I)
			Log.i(TAG, "onGotUpdatedMapData() - Stop points in DB before onJourneyUpdate: " + dataFacade.getStopInfoCount());
		if (Log.I)
			Log.i(TAG, "onGotUpdatedMapData() - Downloaded stop points count: " + dataSet.size());

		// Before insertion, each stop point has its literal null texts blanked; for example, a
		// towards value of NULL is stored as an empty string.
		for (UraStopInformationResponse ura : dataSet) {
			cleanUpNullStrings(ura);
			dataFacade.addStopPoint(ura);
		}
		onFinishProcessing();
	}

	private void cleanUpNullStrings(UraStopInformationResponse ura) {
		// equalsIgnoreCase matches any casing of the word null; these getters must return non-null
		// strings, or this check throws.
		if (ura.getTowards().equalsIgnoreCase("null"))
			ura.setTowards("");
		if (ura.getStopCode1().equalsIgnoreCase("null"))
			ura.setStopCode1("");
		if (ura.getStopCode2().equalsIgnoreCase("null"))
			ura.setStopCode2("");
		if (ura.getStopPointIndicator().equalsIgnoreCase("null"))
			ura.setStopPointIndicator("");
	};

	private void onFinishProcessing() {
		if (Log.I)
			Log.i(TAG, "onFinishProcessing -  changing state to " + UpdaterState.FINISHING);
		setState(UpdaterState.FINISHING);
		// Commits the stop points added since beginUpdateTransaction and stores the server version
		// kept in newBaseVersion.
		dataFacade.endUpdateTransaction(newBaseVersion);
		if (Log.I)
			Log.i(TAG, "onFinishProcessing() - Stop points in DB after onJourneyUpdate: " + dataFacade.getStopInfoCount());
		stopAfterSuccess();
	}

	private void stopAfterSuccess() {
		if (Log.I)
			Log.i(TAG, "Update successful! Terminating service.");
		stop(UpdaterState.FINISHED);
		// The operation area is refreshed after the state becomes FINISHED, on both the
		// unchanged-version path and the updated path.
		OperationAreaProvider.getInstance().updateOperationArea();
	}

	private void stopAfterFailure(String message) {
		if (Log.E)
			Log.e(TAG, "Update failed! " + message + ", changing state to " + UpdaterState.FAILED);
		stop(UpdaterState.FAILED);
	}

	private void stop(UpdaterState state) {
		if (Log.D)
			Log.d(TAG, "stop() - changing state to " + state);
		// The state is set before the looper quits, so the client receives the final FINISHED or
		// FAILED message; the facade unbinds when it gets one of these.
		setState(state);
		releaseWakeLock();
		stopSelf();
		// Quitting ends the loop in LooperThread.run so that the thread can finish; runnables
		// still queued are not run.
		serviceThreadHandler.getLooper().quit();
	}

	private void releaseWakeLock() {
		if (Log.V)
			Log.v(TAG, "releaseWakeLock()");
		try {
			// The isHeld check avoids releasing a lock that is not held; a RuntimeException from
			// release is logged and not propagated.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (RuntimeException exception) {
			if (Log.E)
				Log.e(TAG, "releaseWakeLock() ", exception);
		}
	}

	public UpdaterState getState() {
		return state;
	}

	private void setState(UpdaterState newState) {
		if (Log.V)
			Log.v(TAG, "setState() -  state: " + newState);
		// Repeated calls with the same state send nothing, so, for example, setting FAILED twice
		// produces a single message.
		if (state != newState) {
			doSetState(newState);
		}
	}

	private void doSetState(UpdaterState newState) {
		if (Log.V)
			Log.v(TAG, "doSetState() -  state: " + newState);
		state = newState;
		fireStateChanged();
	}

	private void fireStateChanged() {
		if (Log.D)
			Log.d(TAG, "fireStateChanged() - this.state: " + state);
		if (client != null) {
			// The ordinal goes in arg1 and arg2 stays 0; for example, PROCESSING_UPDATES is sent
			// as 3.
			Message message = Message.obtain(null, STATE_CHANGED_MESSAGE_CODE, state.ordinal(), 0);
			try {
				// A send failure is logged, and that state change is not sent again.
				client.send(message);
			} catch (RemoteException remoteException) {
				if (Log.E)
					Log.e(TAG, "fireStateChanged() - Failed to send message.", remoteException);
			}
		}
	}

	public class StaticMapDataBaseUpdaterBinder extends Binder {
		/**
		 * Gives a holder of the local binder direct access to the service instance, which the
		 * facade uses to read the state and set the client.
		 */
		public StaticMapDataBaseUpdater getService() {
			return StaticMapDataBaseUpdater.this;
		}
	}

	/**
	 * Later state changes go to this Messenger; passing null stops the notifications.
	 */
	public void setClient(Messenger client) {
		if (Log.V)
			Log.v(TAG, "setClient()");
		this.client = client;
	}
	
}

/*
 * Process-wide single instance that starts the updater service and relays its state changes to
 * listeners. initFacade must run before getFacade. startDataUpdate binds the service only when the
 * helper reports that no update is running. On connection, the facade hands the service a
 * Messenger backed by a Handler, so state messages arrive on the thread that constructed the
 * facade, and it reports the current state at once. Listeners are told only when the state differs
 * from the last one seen, and on FINISHED or FAILED the facade unbinds and stops the service.
 */
package de.quavatra.realtime.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import de.quavatra.realtime.app.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class StaticMapDataBaseUpdaterFacade {

	private final static String TAG = StaticMapDataBaseUpdaterFacade.class.getName();

	/**
	 * Single instance, set by the first initFacade call and left unchanged by later calls.
	 */
	private static StaticMapDataBaseUpdaterFacade facade;
	/**
	 * Context used for binding, unbinding and stopping the service.
	 */
	private Context context;
	
	
	private ServiceConnection serviceConnection =  new ServiceConnection() {

		
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			StaticMapDataBaseUpdaterFacade.this.onServiceConnected(service);
		}

		
		public void onServiceDisconnected(final ComponentName className) {
			StaticMapDataBaseUpdaterFacade.this.onServiceDisconnected();
		}
	};
	
	private void onServiceDisconnected() {
		if (Log.D)
			Log.d(TAG, "onServiceCrashedOrKilled()");
		// Detaches the Messenger so the service stops sending state messages; updateService is set
		// only in onServiceConnected, so a connection must have been made first.
		updateService.setClient(null);		
	}

	
	private final Intent serviceIntent;
	
	private StaticMapDataBaseUpdater updateService = null;
	/**
	 * The Handler is created together with the facade, so state messages are handled on the looper
	 * of the thread that constructed it.
	 */
	private final Messenger messenger = new Messenger(new ServiceStateUpdateHandler());
	/**
	 * A copy-on-write list allows listeners to be added or removed while a notification loop is
	 * iterating over it.
	 */
	private final CopyOnWriteArrayList<StaticMapDataBaseUpdaterFacade.StaticMapDataBaseUpdaterListener> listeners = new CopyOnWriteArrayList<StaticMapDataBaseUpdaterListener>();
	/**
	 * Null until the first state arrives; it is used to suppress repeated notifications.
	 */
	private StaticMapDataBaseUpdater.UpdaterState lastServiceState;
	/**
	 * Consulted by startDataUpdate to learn whether an update is already running.
	 */
	StaticMapDataBaseUpdaterHelper helper;
	
	public interface StaticMapDataBaseUpdaterListener {
		
		void onServiceStateChanged(StaticMapDataBaseUpdater.UpdaterState serviceState);
	}

	
	private StaticMapDataBaseUpdaterFacade (Context context) {
		if (Log.D)
			Log.d(TAG, "new StaticMapDataBaseUpdaterFacade()");
		this.context = context;
		serviceIntent = new Intent(this.context, StaticMapDataBaseUpdater.class);
		helper = new StaticMapDataBaseUpdaterHelper(this.context);
	}
	
	
	/**
	 * Delivers a fully initialized instance of this facade. You must ensure that
	 * {@link #initFacade(Context)} has been called before you use this method.
	 * 
	 * @return an instance of this facade
	 */
	public static StaticMapDataBaseUpdaterFacade getFacade() {
		if (Log.V)
			Log.v(TAG, "getFacade()");
		if (facade == null) {
			throw new RuntimeException(
					"StaticMapDataBaseUpdaterFacade not initialized. " +
					"You must first call initFacade() before using getFacade().");
		}
		return facade;
	}
	
	
	/**
	 * Initializes this facade if it hasn't been initialized already.
	 */
	public static void initFacade(Context context) {
		if (Log.I)
			Log.i(TAG, "initFacade()");
		if (facade == null) {
			facade = new StaticMapDataBaseUpdaterFacade(context);
		}
		else {
			Log.w(TAG,
					"initFacade() - Facade is already initialized, skipping initialization steps to prevent inconsistent application state.");
			return;
		}
	}
	
	/**
	 * Tries to start a new data update.
	 * 
	 * @return true if and only if no previous data update process was running
	 * and a new one could be started
	 */
	public boolean startDataUpdate() {
		if (Log.I)
			Log.i(TAG, "startDataUpdate()");
		// When an update is already running, nothing is bound and false is returned.
		boolean startedNewSession = !helper.isUpdaterRunning();
		if (startedNewSession) {
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		return startedNewSession;
	}

	
	public void addStaticMapDataBaseUpdaterListener(StaticMapDataBaseUpdaterListener listener) {
		if (Log.V)
			Log.v(TAG, "addStaticMapDataBaseUpdaterListener()");
		// Null listeners are ignored, so the notification loop never calls a null reference.
		if (listener != null)
			listeners.add(listener);
	}

	
	/**
	 * Removes a state listener.
	 * 
	 * @param listener
	 *            to remove
	 */
	public void removeStaticMapDataBaseUpdaterListener(StaticMapDataBaseUpdaterListener listener) {
		if (Log.V)
			Log.v(TAG, "removeStaticMapDataBaseUpdaterListener()");
		listeners.remove(listener);
	}

	
	private void onServiceConnected(final IBinder service) {
		if (Log.D)
			Log.d(TAG, "onServiceConnected()");
		// The cast succeeds only for the service's local binder, which means the service must run
		// in this process.
		updateService = ((StaticMapDataBaseUpdater.StaticMapDataBaseUpdaterBinder) service).getService();
		updateService.setClient(messenger);
		// The current state is reported right away, because changes made before setClient were not
		// sent to this Messenger.
		onServiceStateChanged(updateService.getState());
	}

	
	class ServiceStateUpdateHandler extends Handler {

		private ServiceStateUpdateHandler() {}
		
		public void handleMessage(final Message msg) {
			switch (msg.what) {

				case StaticMapDataBaseUpdater.STATE_CHANGED_MESSAGE_CODE :
					try {
						// arg1 carries the state ordinal; an index outside values() is logged and
						// otherwise ignored.
						onServiceStateChanged(StaticMapDataBaseUpdater.UpdaterState.values()[msg.arg1]);
					} catch (ArrayIndexOutOfBoundsException exception) {
						if (Log.E)
							Log.e(TAG, "ServiceStateUpdateHandler.handleMessage() - Invalid message code "
									+ msg.what, exception);
					}
					break;

				default :
					break;
			}
		}
	}

	
	private void onServiceStateChanged(StaticMapDataBaseUpdater.UpdaterState updaterState) {
		if (Log.D)
			Log.d(TAG, "onServiceStateChanged()");
		// In an end state the facade releases the connection and stops the service; an
		// IllegalArgumentException, such as one from unbinding when not bound, is logged.
		if (updaterState == StaticMapDataBaseUpdater.UpdaterState.FINISHED || 
				updaterState == StaticMapDataBaseUpdater.UpdaterState.FAILED) {
			try {
				context.unbindService(serviceConnection);
				context.stopService(serviceIntent);
			} catch (IllegalArgumentException exception) {
				if (Log.E)
					Log.e(TAG, "onPause() ", exception);
			}
		}
		
		// Listeners hear each state only once; for example, FINISHED arriving both from the
		// initial report and from a message is forwarded a single time.
		if (updaterState != lastServiceState) {
			if (Log.D)
				Log.d(TAG, "updateGuiWithServiceState() - Updater has changed state to " + updaterState);
			for (StaticMapDataBaseUpdaterListener listener : listeners) {
				listener.onServiceStateChanged(updaterState);
			}
		}
		lastServiceState = updaterState;
		
	}

	
	/**
	 * Gets the last known state of the {@link StaticMapDataBaseUpdater} service.
	 * @return a {@link StaticMapDataBaseUpdater.UpdaterState}
	 */
	public StaticMapDataBaseUpdater.UpdaterState getLastServiceState() {
		if (Log.V)
			Log.v(TAG, "getLastServiceState()");
		return lastServiceState;
	}
}

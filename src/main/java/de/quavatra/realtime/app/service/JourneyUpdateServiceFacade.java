/*
 * Connects the bookmark list to a bound background service that refreshes journeys, and relays the
 * service's callbacks to listeners registered per journey uuid. Bookmark add and remove events
 * recount the bookmarked journeys. The count binds the service when it becomes positive and asks
 * the service to stop when it reaches zero, but the actual unbind waits until the connection
 * reports the stop. Each service callback is wrapped in a FireEventCallback and delivered to the
 * listeners of the journey's uuid and to those under the shared ALL_UUIDS key, except
 * active-journey changes, which reach every key. initFacade must run once before getFacade, and
 * isServiceBound and activeJourneyUuid are the state shared between the bookmark path and the
 * service path.
 */
package de.quavatra.realtime.app.service;

import android.content.Context;
import android.content.Intent;

import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListener;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManagerListenerAdapter;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.util.Log;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JourneyUpdateServiceFacade {

	private final static String TAG = JourneyUpdateServiceFacade.class.getName();
	/**
	 * Listeners stored under this key get every uuid-routed event of every journey, after the
	 * listeners registered for that journey's own uuid.
	 */
	private static final String ALL_UUIDS = TAG + ".ALL_UUIDS";

	/**
	 * Each method mirrors one callback of the service connection; only onChangeActiveJourney is
	 * sent to listeners of all uuids, the rest are routed by the uuid of the journey involved.
	 */
	static public interface OnJourneyUpdateListener {
		void onBeginJourneyUpdate(JourneyWrapper journey);
		void onJourneyUpdate(JourneyWrapper journey);
		void onEmptyJourneyUpdate(JourneyWrapper wrapper);
		void onJourneyAlternativesUpdate(JourneyWrapper journey, JourneyWrapperResults alternativesResults);
		void onChangeActiveJourney(JourneyWrapper journey);
		void onNextInstructionUpdate(JourneyInstruction instruction);
		void onJourneyStatusUnknownId(JourneyWrapper wrapper);
		void onJourneyStatusDisturbed(JourneyWrapper wrapper);
		void onJourneyUpdateFailWithoutUraServer(JourneyWrapper wrapper);
		void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper wrapper);
		void onJourneyUpdateFailUnknownCause(JourneyWrapper wrapper);
		void onJourneyUpdateFailGettingPredictions(JourneyWrapper wrapper);
	}

	/**
	 * Stays null until initFacade creates the single instance; nothing in this class resets it.
	 */
	private static JourneyUpdateServiceFacade facade = null;

	private final Context context;
	private final Intent serviceIntent;

	/**
	 * Written only by onActiveJourneyChanged and null until the first such callback, or whenever
	 * the service reports a null journey.
	 */
	private String activeJourneyUuid;

	/**
	 * Only add and remove are overridden; the list index is ignored because the handlers need just
	 * the bookmark itself.
	 */
	private final BookmarksManagerListener bookmarksManagerListener = new BookmarksManagerListenerAdapter() {
		@Override
		public void onJourneyAdded(int index, JourneyBookmark journeyBookmark) {
			if(Log.D) Log.d(TAG, "BookmarksManager.onJourneyAdded()");
			JourneyUpdateServiceFacade.this.onJourneyAdded(journeyBookmark);
		}

		@Override
		public void onJourneyRemoved(int index, JourneyBookmark journeyBookmark) {
			if(Log.D) Log.d(TAG, "BookmarksManager.onJourneyRemoved()");
			JourneyUpdateServiceFacade.this.onJourneyRemoved(journeyBookmark);
		}

	};

	/**
	 * Each method here logs and hands over to the facade's private handler of the same meaning, so
	 * the anonymous class holds no logic of its own.
	 */
	private final JourneyUpdateServiceConnection.JourneyUpdateServiceConnectionListener serviceConnectionListener = new JourneyUpdateServiceConnection.JourneyUpdateServiceConnectionListener() {

		@Override
		public void onServiceConnected() {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onServiceConnected()");
			JourneyUpdateServiceFacade.this.onServiceConnected();
		}

		@Override
		public void onBeginJourneyUpdate(JourneyWrapper journey) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onBeginJourneyUpdate()");
			JourneyUpdateServiceFacade.this.onBeginJourneyUpdate(journey);
		}

		@Override
		public void onJourneyUpdateReceived(JourneyWrapper journey) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyUpdate()");
			JourneyUpdateServiceFacade.this.onJourneyUpdateReceived(journey);
		}

		@Override
		public void onReceiveEmptyJourneyUpdate(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onEmptyJourneyUpdate()");
			JourneyUpdateServiceFacade.this.onReceiveEmptyJourneyUpdate(wrapper);
		}

		@Override
		public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyUpdateFailWithoutUraServer()");
			JourneyUpdateServiceFacade.this.onJourneyUpdateFailWithoutUraServer(wrapper);
		}
		
		@Override
		public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyUpdateFailWithoutInternetConnection()");
			JourneyUpdateServiceFacade.this.onJourneyUpdateFailWithoutInternetConnection(wrapper);
		}

		@Override
		public void onJourneyUpdateFailUnknownCause(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyUpdateFailUnknownCause()");
			JourneyUpdateServiceFacade.this.onJourneyUpdateFailUnknownCause(wrapper);
		}

		@Override
		public void onJourneyUpdateFailGettingPredictions(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyUpdateFailGettingPredictions()");
			JourneyUpdateServiceFacade.this.onJourneyUpdateFailGettingPredictions(wrapper);
		}

		@Override
		public void onAlternativesResultReceived(JourneyWrapper journey, JourneyWrapperResults alternativesResults) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyAlternativesUpdate()");
			JourneyUpdateServiceFacade.this.onAlternativesResultReceived(journey, alternativesResults);
		}

		@Override
		public void onActiveJourneyChanged(JourneyWrapper journey) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onChangeActiveJourney()");
			JourneyUpdateServiceFacade.this.onActiveJourneyChanged(journey);
		}
		
		@Override
		public void onNextInstructionUpdated(JourneyInstruction instruction) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onNextInstructionUpdate()");
			JourneyUpdateServiceFacade.this.onNextInstructionUpdated(instruction);
		}

		@Override
		public void onJourneyDisturbedStatus(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "JourneyUpdateServiceConnection.onJourneyStatusDisturbed()");
			JourneyUpdateServiceFacade.this.onJourneyDisturbedStatus(wrapper);
		}

		@Override
		public void onJourneyUnknownIdStatus(JourneyWrapper wrapper) {
			if(Log.V) Log.v(TAG, "onJourneyStatusUnknownId()");
			JourneyUpdateServiceFacade.this.onJourneyUnknownIdStatus(wrapper);
		}

		@Override
		public void onServiceStop() {
			if(Log.V) Log.v(TAG, "onServiceStop()");
			JourneyUpdateServiceFacade.this.onServiceStop();
		}

	};

	private final JourneyUpdateServiceConnection serviceConnection = new JourneyUpdateServiceConnection();
	/**
	 * Set to true as soon as binding is requested, not when the connection is established, and
	 * cleared only in onServiceStop.
	 */
	private boolean isServiceBound = false;

	/**
	 * Maps a journey uuid, or ALL_UUIDS, to its listeners; the concurrent map and queues let
	 * registration run while events are being delivered, with iteration seeing registrations made
	 * during a delivery or not.
	 */
	private final Map<String, Collection<OnJourneyUpdateListener>> listeners =
		new ConcurrentHashMap<String, Collection<OnJourneyUpdateListener>>();

	/**
	 * Listeners are registered before the first count, so if bookmarks already exist the
	 * connection has its listener before bindService is called.
	 */
	private JourneyUpdateServiceFacade(final Context context) {
		if(Log.D) Log.d(TAG, "new JourneyUpdateServiceFacade()");
		this.context = context;
		serviceIntent = new Intent(this.context, JourneyUpdateService.class);

		registerListeners();
		onJourneyCountChanged();
	}

	/**
	 * Throws a RuntimeException rather than returning null when initFacade has not run yet.
	 */
	public static JourneyUpdateServiceFacade getFacade() {
		if(Log.V) Log.v(TAG, "getFacade()");

		if(facade == null) {
			throw new RuntimeException("JourneyUpdateServiceFacade not initialized. " +
					"You must first call initFacade() before using getFacade().");
		}

		return facade;
	}
	
	/**
	 * A second call keeps the first instance and ignores the new context, only logging a warning.
	 */
	public static void initFacade(final Context context) {
		if(Log.I) Log.i(TAG, "initFacade()");

		if(facade == null) {
			facade = new JourneyUpdateServiceFacade(context);
		} else {
			Log.w(TAG, "initFacade() - Facade is already initialized, skipping initialization steps to prevent " +
					"inconsistent application state.");
		}
	}

	private void registerListeners() {
		if(Log.D) Log.d(TAG, "registerListeners()");
		BookmarksManager.getManager().addListener(bookmarksManagerListener);
		serviceConnection.setListener(serviceConnectionListener);
	}

	/**
	 * The count runs first, so adding the first bookmark (count 1, not bound) requests the bind
	 * before the new journey is handed to the connection; the journey is passed on whether or not
	 * the service is bound.
	 */
	private void onJourneyAdded(final JourneyBookmark journeyBookmark) {
		if(Log.D) Log.d(TAG, "onJourneyAdded()");
		onJourneyCountChanged();
		serviceConnection.onJourneyAdded(journeyBookmark.journey);
	}

	/**
	 * The connection hears of the removal only while bound; the recount afterwards then stops the
	 * service if this was the last bookmark.
	 */
	private void onJourneyRemoved(final JourneyBookmark journeyBookmark) {
		if(Log.D) Log.d(TAG, "onJourneyRemoved()");
		if(isServiceBound) {
			serviceConnection.onJourneyRemoved(journeyBookmark.getUuid());
		}
		onJourneyCountChanged();
	}

	/**
	 * Count zero while bound asks the service to stop; a positive count while unbound binds it;
	 * every other combination leaves the service as it is, so repeated calls are harmless.
	 */
	private void onJourneyCountChanged() {
		if(Log.D) Log.d(TAG, "onJourneyCountChanged()");
		final int bookmarkCount = BookmarksManager.getManager().getJourneys().size();

		if(bookmarkCount == 0) {
			if(isServiceBound) {
				stopService();
			}
		} else if(bookmarkCount > 0) {
			if(!isServiceBound) {
				startService();
			}
		}
	}

	private void startService() {
		if(Log.I) Log.i(TAG, "startService()");
		// BIND_AUTO_CREATE creates the service if it is not running; setting the flag right away
		// keeps a second count change before the connection arrives from binding again.
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		isServiceBound = true;
	}

	private void stopService() {
		if(Log.I) Log.i(TAG, "stopService()");
		// Only asks the service to stop; isServiceBound stays true until the connection calls back
		// into onServiceStop.
		serviceConnection.stopService();
	}

	private void onServiceConnected() {
		if(Log.V) Log.v(TAG, "onServiceConnected()");
	}

	/**
	 * Unbinds only when a bind was requested, then tells the connection it is unbound; the flag is
	 * cleared in every case, so a later positive count binds again.
	 */
	private void onServiceStop() {
		if(Log.V) Log.v(TAG, "onServiceStop()");
		if(isServiceBound) {
			context.unbindService(serviceConnection);
			serviceConnection.notifyUnbind();
		}
		isServiceBound = false;
	}

	private void onBeginJourneyUpdate(final JourneyWrapper journey) {
		if(Log.V) Log.v(TAG, "onBeginJourneyUpdate()");

		// Routed by the journey's uuid: listeners for that uuid first, then the ALL_UUIDS
		// listeners.
		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onBeginJourneyUpdate(journey);
			}
		}, journey, null, null);
	}

	private void onJourneyUpdateReceived(final JourneyWrapper journey) {
		if(Log.V) Log.v(TAG, "onJourneyUpdate()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyUpdate(journey);
			}
		}, journey, null, null);
	}

	private void onReceiveEmptyJourneyUpdate(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onEmptyJourneyUpdate()");

		// The wrapper is passed as the journey argument, so the empty update reaches the listeners
		// of that wrapper's uuid.
		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onEmptyJourneyUpdate(journey);
			}
		}, wrapper, null, null);
	}

	private void onJourneyUpdateFailWithoutUraServer(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onJourneyUpdateFailWithoutUraServer()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyUpdateFailWithoutUraServer(journey);
			}
		}, wrapper, null, null);
	}
	
	private void onJourneyUpdateFailWithoutInternetConnection(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyUpdateFailWithoutInternetConnection(journey);
			}
		}, wrapper, null, null);
		
	}

	private void onJourneyUpdateFailUnknownCause(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onJourneyUpdateFailUnknownCause()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyUpdateFailUnknownCause(journey);
			}
		}, wrapper, null, null);
	}

	private void onJourneyUpdateFailGettingPredictions(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onJourneyUpdateFailGettingPredictions()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyUpdateFailGettingPredictions(journey);
			}
		}, wrapper, null, null);
	}

	private void onAlternativesResultReceived(final JourneyWrapper journey, final JourneyWrapperResults result) {
		if(Log.V) Log.v(TAG, "onJourneyAlternativesUpdate()");

		// The alternatives are carried in the second callback argument; the journey still decides
		// which uuid's listeners are called.
		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyAlternativesUpdate(journey, alternativesResults);
			}
		}, journey, result, null);
	}

	private void onActiveJourneyChanged(final JourneyWrapper journey) {
		if(Log.V) Log.v(TAG, "onChangeActiveJourney()");

		// Stored before notifying, so listeners that call getActiveJourneyUuid during the callback
		// already see the new value.
		activeJourneyUuid = journey != null ? journey.getUuid() : null;

		// Sent under every key, including ALL_UUIDS, so a listener registered for journey A also
		// learns when journey B becomes active; a listener registered under two keys receives it
		// twice.
		fireEventToAllListeners(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onChangeActiveJourney(journey);
			}
		}, journey, null, null);
	}

	private void onNextInstructionUpdated(final JourneyInstruction instruction) {
		if(Log.V) Log.v(TAG, "onNextInstructionUpdate()");

		// No journey is passed, so fireEvent takes the uuid from the instruction's own journey.
		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onNextInstructionUpdate(nextInstruction);
			}
		}, null, null, instruction);
	}

	private void onJourneyDisturbedStatus(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onJourneyStatusDisturbed()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyStatusDisturbed(journey);
			}
		}, wrapper, null, null);
	}

	private void onJourneyUnknownIdStatus(final JourneyWrapper wrapper) {
		if(Log.V) Log.v(TAG, "onJourneyStatusUnknownId()");

		fireEvent(new FireEventCallback() {
			@Override
			public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
					JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
				listener.onJourneyStatusUnknownId(journey);
			}
		}, wrapper, null, null);
	}

	public void addOnJourneyUpdateListenerForAllUuids(OnJourneyUpdateListener listener) {
		if(Log.D) Log.d(TAG, "addOnJourneyUpdateListenerForAllUuids()");
		addOnJourneyUpdateListener(ALL_UUIDS, listener);
	}

	/**
	 * A null uuid or listener is silently ignored; the queue for a uuid is created on first
	 * registration, and adding the same listener twice under one uuid makes it called twice per
	 * event.
	 */
	public void addOnJourneyUpdateListener(final String uuid, final OnJourneyUpdateListener listener) {
		if(Log.D) Log.d(TAG, "addOnJourneyUpdateListener() - uuid: " + uuid);
		if(uuid == null || listener == null) return;

		if(!listeners.containsKey(uuid)) {
			listeners.put(uuid, new ConcurrentLinkedQueue<OnJourneyUpdateListener>());
		}

		listeners.get(uuid).add(listener);
	}
	
	public void removeOnJourneyUpdateListenerForAllUuids(OnJourneyUpdateListener listener) {
		if(Log.D) Log.d(TAG, "removeOnJourneyUpdateListenerForAllUuids()");
		removeOnJourneyUpdateListener(ALL_UUIDS, listener);
	}

	/**
	 * Removes one occurrence of the listener; the queue stays in the map even when it becomes
	 * empty, which doFireEvent handles by iterating nothing.
	 */
	public void removeOnJourneyUpdateListener(final String uuid, final OnJourneyUpdateListener listener) {
		if(Log.D) Log.d(TAG, "removeOnJourneyUpdateListener() - uuid: " + uuid);
		if(uuid == null || listener == null) return;

		if(listeners.containsKey(uuid)) {
			listeners.get(uuid).remove(listener);
		}
	}

	/**
	 * One signature carries every possible payload so a single dispatch path serves all events;
	 * each implementation reads only the argument its event needs and the others arrive as null.
	 */
	interface FireEventCallback {
		public void fireEvent(OnJourneyUpdateListener listener, JourneyWrapper journey,
				JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction);
	}

	/**
	 * The uuid comes from the journey when present, otherwise from the instruction's journey, so
	 * journey and nextInstruction must not both be null.
	 */
	private void fireEvent(final FireEventCallback callback,
			final JourneyWrapper journey, JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
		final String uuid = (journey != null ? journey.getUuid() : nextInstruction.getJourney().getUuid());
		if(Log.V) Log.v(TAG, "fireEvent() - uuid: " + uuid);

		final Collection<OnJourneyUpdateListener> uuidListeners = listeners.get(uuid);
		final Collection<OnJourneyUpdateListener> allUuidsListeners = listeners.get(ALL_UUIDS);

		doFireEvent(callback, journey, alternativesResults, nextInstruction, uuidListeners);
		doFireEvent(callback, journey, alternativesResults, nextInstruction, allUuidsListeners);
	}

	/**
	 * Iterates every registered key, specific uuids and ALL_UUIDS alike, without looking at the
	 * journey's uuid.
	 */
	private void fireEventToAllListeners(final FireEventCallback callback,
			final JourneyWrapper journey, JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction) {
		if(Log.V) Log.v(TAG, "fireEventToAllListeners()");

		for(String key : listeners.keySet()) {
			final Collection<OnJourneyUpdateListener> uuidListeners = listeners.get(key);
			doFireEvent(callback, journey, alternativesResults, nextInstruction, uuidListeners);
		}
	}

	/**
	 * A null collection means nothing was ever registered under that key; listeners are called in
	 * registration order, and an exception thrown by one of them ends the loop for the rest.
	 */
	private void doFireEvent(final FireEventCallback callback,
			final JourneyWrapper journey, JourneyWrapperResults alternativesResults, JourneyInstruction nextInstruction,
			final Collection<OnJourneyUpdateListener> listeners) {
		if(Log.V) Log.v(TAG, "doFireBeginJourneyUpdate()");
		if(listeners == null) return;

		for(OnJourneyUpdateListener listener : listeners) {
			callback.fireEvent(listener, journey, alternativesResults, nextInstruction);
		}
	}

	/**
	 * Returns null until the service first reports an active journey.
	 */
	public String getActiveJourneyUuid() {
		if(Log.V) Log.v(TAG, "unregisterFromBookmarksManager()");
		return activeJourneyUuid;
	}

	/**
	 * After this, bookmark changes no longer bind or stop the service; the service connection
	 * listener stays attached and keeps delivering events.
	 */
	public void unregisterFromBookmarksManager() {
		if(Log.D) Log.d(TAG, "unregisterFromBookmarksManager()");
		BookmarksManager.getManager().removeListener(bookmarksManagerListener);
	}

}

/*
 * Keeps one JourneyUpdater per journey UUID and passes all of their callbacks on to any number of
 * collection-level listeners. registerJourney builds an updater for a JourneyWrapper, wires it to
 * the two private relay listeners, applies the current auto-restart and running flags, and stores
 * it in the map, disposing of any updater it replaces. startServerUpdates, stopServerUpdates and
 * setAutoRestart record their state in fields and push it to every stored updater, so updaters
 * registered later pick it up too. Each relay callback forwards to a fire method that loops over
 * the matching listener set.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JourneyUpdaterCollection {
	
	private static final String TAG = JourneyUpdaterCollection.class.getName();
	//########################################################################################
	
	public interface JourneyUpdaterCollectionUpdateListener {
		void onBeginJourneyUpdate(JourneyWrapper journey); 
		void onJourneyUpdateReceived(JourneyWrapper journey);
		void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journey); 
		void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journey); 
		void onJourneyUpdateFailUnknownCause(JourneyWrapper journey, Exception journeyException); 
		void onJourneyUpdateFailGettingPredictions(JourneyWrapper journey);
		void onReceiveEmptyJourneyUpdate(JourneyWrapper journey);
		void onFinishProcessingJourneyUpdate(JourneyWrapper journey);
	}
	public interface JourneyUpdaterCollectionAlternativesListener {
		void onAlternativesResultReceived(JourneyWrapper journey, JourneyWrapperResults result);
	}
	private final Context context;
	/**
	 * Held in HashSets, so a listener added twice is kept and notified once, and the order in
	 * which listeners are notified is unspecified.
	 */
	private final Set<JourneyUpdaterCollectionUpdateListener> collectionUpdateListeners;
	private final Set<JourneyUpdaterCollectionAlternativesListener> collectionAlternativesListeners;
	/**
	 * Keyed by JourneyWrapper.getUuid(), so each UUID has at most one live updater at a time.
	 */
	private final Map<String, JourneyUpdater> updaters;
	
	/**
	 * Read by registerJourneyUpdater, so an updater registered after startServerUpdates starts at
	 * once instead of waiting for the next start call.
	 */
	private boolean isRunningServerUpdates = false; 
	/**
	 * Applied to each new updater on registration and pushed to existing ones by doSetAutoRestart,
	 * which keeps every updater in step with this value.
	 */
	private boolean isAutoRestart = false;
	
	//########################################################################################
	
	public JourneyUpdaterCollection(Context context) {
		if(Log.D) Log.d(TAG, "new JourneyUpdaterCollection()");
		
		this.collectionUpdateListeners = new HashSet<JourneyUpdaterCollectionUpdateListener>();
		this.collectionAlternativesListeners = new HashSet<JourneyUpdaterCollectionAlternativesListener>();
		this.updaters = new ConcurrentHashMap<String, JourneyUpdater>();
		
		this.context = context;
	}
	//########################################################################################
	
	public void addUpdateListener(JourneyUpdaterCollectionUpdateListener listener) {
		if(Log.V) Log.v(TAG, "addUpdateListener()");
		// A null listener is ignored rather than stored, so the fire loops never see null entries.
		if (listener!= null) collectionUpdateListeners.add(listener);
	}
	
	public void removeUpdateListener(JourneyUpdaterCollectionUpdateListener listener) {
		if(Log.V) Log.v(TAG, "removeUpdateListener()");
		if (listener!= null) collectionUpdateListeners.remove(listener);
	}
	
	public void addAlternativesListener(JourneyUpdaterCollectionAlternativesListener listener) {
		if(Log.V) Log.v(TAG, "addAlternativesListener()");
		if (listener!= null) collectionAlternativesListeners.add(listener);
	}
	
	public void removeAlternativesListener(JourneyUpdaterCollectionAlternativesListener listener) {
		if(Log.V) Log.v(TAG, "removeAlternativesListener()");
		if (listener!= null) collectionAlternativesListeners.remove(listener);
	}
	
	
	//########################################################################################

	public void registerJourney(JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "registerJourney()");
		// Each updater gets the collection's Context, shared by all journeys.
		JourneyUpdater updater = new JourneyUpdater(this.context, jw);
		registerJourneyUpdater(jw.getUuid(), updater);
		
	}
	
	
	private void registerJourneyUpdater(String uuid, JourneyUpdater updater) {
		if(Log.D) Log.d(TAG, "registerJourneyUpdater() - uuid: " + uuid);
		// Listeners and flags are set before startServerUpdates, so any callback fired once the
		// updater starts already reaches this collection.
		updater.setUpdateListener(updateListener);
		updater.setAlternativesListener(internalAlternativesListener);
		updater.setAutoRestart(isAutoRestart);
		if (isRunningServerUpdates) {
			updater.startServerUpdates();
		}
		// Map.put returns the updater previously stored under this UUID, or null. Registering the
		// same UUID twice therefore stops and detaches the first updater, and
		// disposeJourneyUpdater treats null as nothing to do.
		disposeJourneyUpdater(updaters.put(uuid, updater));
	}
	
	
	public void unregisterJourney(String uuid) {
		if(Log.D) Log.d(TAG, "unregisterJourney() - uuid: " + uuid);
		// An unknown UUID makes remove return null, which disposeJourneyUpdater ignores, so
		// unregistering twice is harmless.
		disposeJourneyUpdater(updaters.remove(uuid));
	}

	private void disposeJourneyUpdater(JourneyUpdater updater) {
		if(Log.D) Log.d(TAG, "disposeJourneyUpdater()");
		if (updater != null) {
			// Detaching both listeners before stopping means this collection no longer relays
			// anything from the discarded updater.
			updater.setAlternativesListener(null);
			updater.setUpdateListener(null);
			updater.stopServerUpdates();
		}
	}
	
	public int size() {
		int size = updaters.size();
		if(Log.V) Log.v(TAG, "size(): " + size);
		return size;
	}

	public boolean containsKey(String uuid) {
		boolean value = updaters.containsKey(uuid);
		if(Log.V) Log.v(TAG, "containsKey( " + uuid + "): " + value);
		return value;
	}
	
	//########################################################################################
	//# Auto restart
	//########################################################################################
	
	public void setAutoRestart(boolean isAutoRestart) {
		if(Log.V) Log.v(TAG, "isAutoRestart() - isAutoRestart:" + isAutoRestart);
		// Only a real change is pushed to the updaters; setting the current value again skips the
		// loop.
		if (this.isAutoRestart != isAutoRestart) {
			doSetAutoRestart(isAutoRestart);
		}
	}

	private void doSetAutoRestart(boolean isAutoRestart) {
		if(Log.V) Log.v(TAG, "doSetAutoRestart()");
		this.isAutoRestart = isAutoRestart;
		for (JourneyUpdater updater : updaters.values()) {
			updater.setAutoRestart(isAutoRestart);
		}
	}
	
	
	

	//########################################################################################
	//# Server Updates
	//########################################################################################
	
	public void startServerUpdates() {
		if(Log.D) Log.d(TAG, "startServerUpdates()");
		
		// There is no guard against repeat calls. Calling this twice calls startServerUpdates
		// twice on every stored updater.
		isRunningServerUpdates = true;
		for (JourneyUpdater updater : updaters.values()) {
			updater.startServerUpdates();
		}
	}

	
	public void stopServerUpdates() {
		if(Log.D) Log.d(TAG, "stopServerUpdates()");
		// Clearing the flag also stops later registrations from starting automatically.
		isRunningServerUpdates = false;
		for (JourneyUpdater updater : updaters.values()) {
			updater.stopServerUpdates();
		}
	}

	
	//########################################################################################
	//# JourneyUpdater - Listener - Handling internal & UI notification
	//########################################################################################


	private final JourneyUpdater.JourneyUpdateListener updateListener = new JourneyUpdater.JourneyUpdateListener() {
		
		// This single relay is shared by every registered updater, so events from all journeys
		// arrive here and are told apart only by the JourneyWrapper passed, which is forwarded
		// unchanged.
		public void onBeginJourneyUpdate(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onBeginJourneyUpdate()");
			fireBeginJourneyUpdate(jw);
		}
		
		public void onJourneyUpdateReceived(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onJourneyUpdate()");
			fireJourneyUpdateReceived(jw);
		}

		public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onJourneyUpdateFailWithoutUraServer()");
			fireJourneyUpdateFailWithoutUraServer(jw);
		}
		
		public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection()");
			fireJourneyUpdateFailWithoutInternetConnection(jw);
		}
		
		public void onJourneyUpdateFailUnknownCause(JourneyWrapper jw, Exception journeyException) {
			if(Log.V) Log.v(TAG, "onJourneyUpdateFailUnknownCause()");
			fireJourneyUpdateFailUnknownCause(jw, journeyException);
		}
		
		public void onJourneyUpdateFailGettingPredictions(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onJourneyUpdateFailGettingPredictions()");
			fireJourneyUpdateFailGettingPredictions(jw);
		}
		
		public void onReceiveEmptyJourneyUpdate(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onEmptyJourneyUpdate()");
			fireReceiveEmptyJourneyUpdate(jw);
		}
		
		public void onFinishProcessingJourneyUpdate(JourneyWrapper jw) {
			if(Log.V) Log.v(TAG, "onFinishProcessingJourneyUpdate()");
			fireFinishProcessingJourneyUpdate(jw);
		}
	};
	
	
	/**
	 * Same relay pattern for alternatives results, kept apart so alternatives listeners need not
	 * implement the update callbacks.
	 */
	private final JourneyUpdater.JourneyAlternativesListener internalAlternativesListener = new JourneyUpdater.JourneyAlternativesListener() {
		
		@Override
		public void onAlternativesResultReceived(JourneyWrapper jw, JourneyWrapperResults result) {
			if(Log.V) Log.v(TAG, "onJourneyAlternativesUpdate()");
			fireAlternativesResultReceived(jw, result); 
		}
	};
	
	
	
	private void fireBeginJourneyUpdate(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireBeginJourneyUpdate()");
		// Runs on whatever thread the JourneyUpdater calls back on. An exception thrown by one
		// listener ends the loop, so later listeners miss the event, and it propagates back to
		// that updater.
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onBeginJourneyUpdate(jw);
		}
	}
	
	private void fireJourneyUpdateReceived(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireJourneyUpdateReceived()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onJourneyUpdateReceived(jw);
		}
	}

	private void fireJourneyUpdateFailWithoutUraServer(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireJourneyUpdateFailWithoutUraServer()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onJourneyUpdateFailWithoutUraServer(jw);
		}
	}
	
	private void fireJourneyUpdateFailWithoutInternetConnection(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireJourneyUpdateFailWithoutInternetConnection()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onJourneyUpdateFailWithoutInternetConnection(jw);
		}
	}
	
	/**
	 * The exception reported by the updater is handed to each listener as is.
	 */
	private void fireJourneyUpdateFailUnknownCause(final JourneyWrapper jw,	final Exception journeyException) {
		if(Log.D) Log.d(TAG, "fireJourneyUpdateFailUnknownCause()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onJourneyUpdateFailUnknownCause(jw, journeyException);
		}
	}

	private void fireJourneyUpdateFailGettingPredictions(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireJourneyUpdateFailGettingPredictions()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onJourneyUpdateFailGettingPredictions(jw);
		}
	}

	private void fireReceiveEmptyJourneyUpdate(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireReceiveEmptyJourneyUpdate()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onReceiveEmptyJourneyUpdate(jw);
		}
	}
	
	private void fireFinishProcessingJourneyUpdate(final JourneyWrapper jw) {
		if(Log.D) Log.d(TAG, "fireFinishProcessingJourneyUpdate()");
		for (JourneyUpdaterCollectionUpdateListener listener : collectionUpdateListeners) {
			listener.onFinishProcessingJourneyUpdate(jw);
		}
	}
	
	private void fireAlternativesResultReceived(final JourneyWrapper jw, final JourneyWrapperResults result) {
		if(Log.D) Log.d(TAG, "fireAlternativesResultReceived()");
		// Uses the separate alternatives set, so update listeners never receive alternatives
		// results.
		for (JourneyUpdaterCollectionAlternativesListener listener : collectionAlternativesListeners) {
			listener.onAlternativesResultReceived(jw, result);
		}
	}
}

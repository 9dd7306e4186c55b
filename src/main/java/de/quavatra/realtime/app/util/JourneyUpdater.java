/*
 * Keeps one journey current by subscribing to its real-time update query and, while the
 * alternatives preference is on, polling the server for alternative journeys. Update responses
 * arrive through the Ura3AppClientListener callbacks. Update-mode responses are merged into the
 * last full journey, stored via setJourney and passed on to the JourneyUpdateListener. setJourney
 * and onBeginQuery re-derive both polling intervals from the journey's update urgency and the
 * configuration. Empty responses and failures schedule startServerUpdates again unless
 * auto-restart is off, and stopServerUpdates cancels that restart, the subscription and the
 * alternatives timer under a shared lock.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.model.JourneyAlternativeArgs;
import de.quavatra.realtime.app.model.JourneyUpdateMerger;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.journeywrapper.JourneyStep;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.model.journeywrapper.PredictionStep;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.ura.query.Ura3JourneyAlternativeQuery;
import de.quavatra.realtime.app.ura.query.Ura3JourneyUpdateQuery;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.JourneyResults;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class JourneyUpdater implements SharedPreferences.OnSharedPreferenceChangeListener, Ura3AppClientListener {

	private static final String TAG = JourneyUpdater.class.getSimpleName();
	private final Context context;
	private JourneyWrapper journey;
	private Ura3AppClient updateClient;
	private Ura3JourneyUpdateQuery journeyUpdateQuery;
	private JourneyUpdateListener updateListener;
	private JourneyAlternativesListener alternativesListener;
	private SharedPreferences sharedPreferences;
	private boolean checkForAlternatives = false;
	/**
	 * Set only when the "pref_transfer_warning_time" preference changes, so it stays 0 until then;
	 * it is converted back to seconds when the alternatives query is built.
	 */
	private int transferAdvanceWarningTimeInMillis;
	private Handler alternativesUpdateHandler;
	/**
	 * Stays 0 until updatePollingInterval has run with a journey, in which case the first
	 * alternatives poll is posted without delay.
	 */
	private int alternativesPollingIntervalInS;
	private int updatePollingIntervalInS;
	/**
	 * Base that update-mode responses are merged into; it is replaced by setJourney and by every
	 * stored response, and it is what onFinishProcessingJourneyUpdate receives.
	 */
	private JourneyWrapper lastJourneyUpdate;
	/**
	 * Guards creating, posting to and clearing alternativesUpdateHandler, which happens from
	 * start, stop, preference changes and the alternatives client callback.
	 */
	private final Object lock = new Object();
	/**
	 * When true, empty responses and every failure callback schedule a delayed startServerUpdates.
	 */
	private boolean isAutoRestart = true;

	public interface JourneyUpdateListener {
		public void onJourneyUpdateReceived(JourneyWrapper journey);
		public void onReceiveEmptyJourneyUpdate(JourneyWrapper journey);
		public void onBeginJourneyUpdate(JourneyWrapper journey);
		public void onFinishProcessingJourneyUpdate(JourneyWrapper journey);
		public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journey);
		public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journey);
		public void onJourneyUpdateFailUnknownCause(JourneyWrapper journey, Exception ex);
		public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journey);
	}

	public interface JourneyAlternativesListener {
		public void onAlternativesResultReceived(JourneyWrapper journey, JourneyWrapperResults alternatives);
	}

	/**
	 * setJourney runs before init, so updateClient is still null and only the alternatives
	 * interval is computed here; the update interval reaches the client at the next onBeginQuery.
	 * The query settings are appended last because init creates journeyUpdateQuery.
	 */
	public JourneyUpdater(Context context, JourneyWrapper journey) {
		this.setJourney(journey);
		this.context = context;
		init(this.journey.getUuid());
		journeyUpdateQuery.appendQuerySettings(journey.getJourney().getQuerySettings());
	}

	/**
	 * No journey is set here, so listener callbacks receive null until the first non-unknown
	 * response arrives through setJourney.
	 */
	public JourneyUpdater(Context context, String journeyUuid) {
		this.context = context;
		init(journeyUuid);
	}

	/**
	 * Each run issues one alternatives query; onFinishProcessingUraQuery of that query posts this
	 * runnable again, which forms the polling loop.
	 */
	private final Runnable repeatAlternativeQueryRunnable = new Runnable() {
		@Override
		public void run() {
			performAlternativeSearchQuery();
		}
	};

	/**
	 * A new client is built on each run, and its one-time query starts only once setQuery reports
	 * it ready.
	 */
	private void performAlternativeSearchQuery() {
		if (journey != null) {
			final Ura3AppClient client = new Ura3AppClient(context);
			Ura3JourneyAlternativeQuery alternativeQuery = createAlternativeQuery();
			client.setListener(new Ura3AppClientListener() {
				// ------------------------------------------------------------------
				// Ura3AppClientListener implementation for receiving alternatives:
				// ------------------------------------------------------------------

				private final String tag = "JourneyUpdater.Ura3AppClientListener";

				@Override
				public void onReceiveUraResponse(UraResponseEntity response) {
					if (Log.D) {
						Log.d(tag, "onReceiveUraResponse()");
					}
					// Only JourneyWrapperResults are handled, and the listener hears about them
					// only when at least one previously unknown alternative remains.
					if (response instanceof JourneyWrapperResults) {
						JourneyWrapperResults alternatives = determineNewAlternatives((JourneyWrapperResults) response);

						if ((alternativesListener != null) && (alternatives.getResultCount() > 0)) {
							alternativesListener.onAlternativesResultReceived(JourneyUpdater.this.journey, alternatives);
						}
					}
				}

				/** Finds new alternatives by comparing a JourneyWrapperResults object with the stored bookmarks.
				 * Journeys that are already known are not added to the results list.
				 * The function also updated the BookmarkManager as well.
				 * @param journeyWrapperResults contains journey results.
				 * @return List of new journeys in a JourneyWrapperResults object.
				 */
				private JourneyWrapperResults determineNewAlternatives(JourneyWrapperResults journeyWrapperResults) {
					List<JourneyWrapper> journeyWrapperList = journeyWrapperResults.getResultList();
					JourneyResults newAlternativesCopy = new JourneyResults(); // to be used to create the JourneyWrapperResults
					ArrayList<Journey> newJourneyTripList = new ArrayList<Journey>(); // to be used to create the JourneyResults
					// Stays Integer.MIN_VALUE when nothing new is found. For example, an
					// alternative from 08:00 to 08:45 gives (2,700,000 ms) / 1000 = 2700 s.
					int maxJourneyDuration = Integer.MIN_VALUE;
					for (JourneyWrapper currentJourney : journeyWrapperList) {
						// This check does not depend on the loop element: if the followed journey
						// is not bookmarked, nothing is added and an empty result is returned.
						if (JourneyUpdater.this.journey != null && BookmarksManager.getManager().isJourneyBookmarked(JourneyUpdater.this.journey.getUuid())) {
							if (!(BookmarksManager.getManager().isJourneyAlternativeKnownForJourney(JourneyUpdater.this.journey.getUuid(), currentJourney.getUuid()))) {
								maxJourneyDuration = (int) Math.max(maxJourneyDuration, (currentJourney.getEndTimeInUnixEpochMillis() - currentJourney.getStartTimeInUnixEpochMillis()) / 1000L);
								newJourneyTripList.add(currentJourney.getJourney());
								// Recording the alternative as known means later polls skip it, so
								// each alternative is reported at most once per bookmarked
								// journey.
								BookmarksManager.getManager().addJourneyAlternative(new JourneyAlternativeArgs(JourneyUpdater.this.journey.getUuid(), currentJourney.getUuid()));
							}
						}
					}
					newAlternativesCopy.setResultList(newJourneyTripList);
					newAlternativesCopy.setMaxJourneyDurationInS(maxJourneyDuration);
					newAlternativesCopy.setCurrentServerTimeInUnixEpochMillis(journeyWrapperResults.getCurrentServerTimeInUnixEpochMillis());
					return new JourneyWrapperResults(newAlternativesCopy);
				}

				@Override
				public void onReceiveEmptyUraResponse() {
					if (Log.D) {
						Log.d(tag, "onReceiveEmptyUraResponse()");
					}
				}

				@Override
				public void onFinishProcessingUraQuery() {
					if (Log.D) {
						Log.d(tag, "onFinishProcessingUraQuery()");
					}
					// The next poll is scheduled only from here, so the interval counts from the
					// end of one query to the start of the next.
					restartTimedAlternativesQuery();
				}

				private void restartTimedAlternativesQuery() {
					synchronized (lock) {
						// A null handler means polling was stopped or disabled, so the loop ends
						// here.
						if (alternativesUpdateHandler != null) {
							long delay = alternativesPollingIntervalInS * 1000L;
							alternativesUpdateHandler.postDelayed(repeatAlternativeQueryRunnable, delay);
						}
					}
				}

				@Override
				public void onBeginQuery() {
					// Not implemented for alternatives.
				}

				@Override
				public void onFailWithoutUraServer() {
					if (Log.D) {
						Log.d(tag, "onFailWithoutUraServer()");
					}
				}

				@Override
				public void onFailWithoutInternetConnection() {
					if (Log.D) {
						Log.d(tag, "onFailWithoutInternetConnection()");
					}
				}

				@Override
				public void onFailWithUnknownException(Exception ex) {
					if (Log.D) {
						Log.d(tag, "onFailWithUnknownException()");
					}
				}

				@Override
				public void onFailGettingResponse() {
					if (Log.D) {
						Log.d(tag, "onFailGettingResponse()");
					}
				}
			});
			client.setQuery(alternativeQuery, new Ura3AppClient.OnQueryListener() {
				@Override
				public void onReadyToStartQuery() {
					client.startOneTimeQuery();
				}
			});
		}
	}

	private Ura3JourneyAlternativeQuery createAlternativeQuery() {
		Ura3JourneyAlternativeQuery query = new Ura3JourneyAlternativeQuery();
		query.setUuid(journey.getUuid());
		// Milliseconds back to seconds, e.g. 120000 gives 120.
		query.setWarningTimeInS(transferAdvanceWarningTimeInMillis / 1000);
		
		// Set current journey status:
		int index = journey.indexOfCurrentElement(journey.getCurrentTimeInUnixEpochMillis());
		if (index >= 0) {
			JourneyElement currentJourneyElement = (JourneyElement) journey.getTripElements().get(index);
			if (currentJourneyElement instanceof PublicTransportTrip) {
				query.setCurrentTripId(((PublicTransportTrip) currentJourneyElement).getTripId());
			}
		}
		// Only a PredictionStep located at a StopPoint supplies the next stop id, which the query
		// takes as a String.
		JourneyStep currentStep = journey.getNextStep(journey.getCurrentTimeInUnixEpochMillis());
		if ((currentStep != null) && (currentStep instanceof PredictionStep)
				&& (((PredictionStep) currentStep).getPrediction().getLocation() instanceof StopPoint)) {
			query.setNextStopPointId(String.valueOf(((StopPoint) ((PredictionStep) currentStep).getPrediction().getLocation()).getStopPointId()));
		}

		query.setExtraTransferPenaltyInS(Configuration.getConfiguration().getNavigation().getAlternativeExtraTransferPenaltyInS());
		query.setMinTimeSavingInS(Configuration.getConfiguration().getNavigation().getAlternativeMinTimeSavingInS());
		query.appendQuerySettings(journey.getJourney().getQuerySettings());
		return query;
	}

	private void init(String journeyUuid) {
		updateClient = new Ura3AppClient(context);
		updateClient.setListener(this);
		journeyUpdateQuery = new Ura3JourneyUpdateQuery();
		journeyUpdateQuery.setUuid(journeyUuid);
		// The update query is not started here; performOneTimeQuery or startServerUpdates start it
		// later, so the ready callback is ignored.
		updateClient.setQuery(journeyUpdateQuery, new Ura3AppClient.OnQueryListener() {
			@Override
			public void onReadyToStartQuery() {
				// ignore
			}
		});

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Read only if the key exists; otherwise alternatives checking stays off until the
		// preference changes.
		if (sharedPreferences.contains("pref_check_for_alternatives")) {
			checkForAlternatives = sharedPreferences.getBoolean("pref_check_for_alternatives", false);
		}
	}
	
	public void performOneTimeQuery() {
		if (Log.D) {
			Log.d(TAG, "performOneTimeQuery()");
		}
		updateClient.startOneTimeQuery();
	}

	public void startServerUpdates() {
		if (Log.D) {
			Log.d(TAG, "startServerUpdates()");
		}
		// Registration lets later toggles of the alternatives and warning-time preferences take
		// effect while updates run; stopServerUpdates undoes it.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		updateClient.startSubscribingToQuery();
		synchronized (lock) {
			if (checkForAlternatives) {
				if (alternativesUpdateHandler != null) {
					// startServerUpdates is also the auto-restart target, so any pending poll on
					// the old handler is removed first to keep a single alternatives loop.
					alternativesUpdateHandler.removeCallbacks(repeatAlternativeQueryRunnable);
				}
				// The Handler binds to the calling thread's Looper, so alternatives polls run on
				// that thread.
				alternativesUpdateHandler = new Handler();
				long delay = alternativesPollingIntervalInS * 1000L;
				alternativesUpdateHandler.postDelayed(repeatAlternativeQueryRunnable, delay);
			}
		}
	}

	public void stopServerUpdates() {
		if (Log.D) {
			Log.d(TAG, "stopServerUpdates()");
		}
		// The pending restart is removed first so that a queued auto-restart cannot resubscribe
		// after this stop.
		restartServerUpdatesHandler.removeCallbacks(restartServerUpdatesRunnable);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		updateClient.stopQuery();
		synchronized (lock) {
			if (alternativesUpdateHandler != null) {
				alternativesUpdateHandler.removeCallbacks(repeatAlternativeQueryRunnable);
				alternativesUpdateHandler = null;
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		if (Log.D) {
			Log.d(TAG, "onSharedPreferenceChanged()");
		}

		if (key.equals("pref_check_for_alternatives")) {
			checkForAlternatives = sharedPreferences.getBoolean(key, false);
			synchronized (lock) {
				// Enabling posts the first poll after one interval. Disabling removes the pending
				// poll and nulls the handler, which also stops restartTimedAlternativesQuery from
				// reposting.
				if (checkForAlternatives)	{
					alternativesUpdateHandler = new Handler();
					long delay = alternativesPollingIntervalInS * 1000L;
					alternativesUpdateHandler.postDelayed(repeatAlternativeQueryRunnable, delay);
				} else {
					if (alternativesUpdateHandler != null) {
						alternativesUpdateHandler.removeCallbacks(repeatAlternativeQueryRunnable);
						alternativesUpdateHandler = null;
					}
				}
			}
		}

		if (key.equals("pref_transfer_warning_time")) {
			// The preference holds seconds, multiplied in long and cast to int, e.g. 90 gives
			// 90000. The configured advance warning time is the default.
			transferAdvanceWarningTimeInMillis = (int) (sharedPreferences.getInt(
					"pref_transfer_warning_time",
					Configuration.getConfiguration().getNavigation().getTransferAdvanceWarningTimeInS()) * 1000L);
		}
	}

	// ------------------------------------------------------------------
	// Implementation of Ura3AppClientListner:
	// ------------------------------------------------------------------

	@Override
	public void onBeginQuery() {
		if (Log.D) {
			Log.d(TAG, "onBeginQuery()");
		}
		if (updateListener != null) {
			updateListener.onBeginJourneyUpdate(journey);
		}
		// Intervals are recomputed before every query, so they follow the urgency as the journey
		// progresses.
		if (journey != null) {
			updatePollingInterval();
		}
	}

	private void updatePollingInterval() {
		// Urgency is judged at the current wall-clock time, and the same urgency selects both the
		// update and the alternatives interval.
		JourneyWrapper.UpdateUrgency urgency = journey.getUpdateUrgency(System.currentTimeMillis());
		if (updateClient != null) {
			// First set the default value to fall back on.
			updatePollingIntervalInS = Configuration.getConfiguration().getServer().getPolling().getIntervalInS();
			if (Configuration.getConfiguration().getNavigation().getPollingIntervalsInS().containsKey(urgency)) {
				updatePollingIntervalInS = (Integer) Configuration.getConfiguration().getNavigation().getPollingIntervalsInS().get(urgency);
			}
			updateClient.setPollingIntervalInS(updatePollingIntervalInS);
		}
		// Computed even when updateClient is null, with the same server fallback as above.
		alternativesPollingIntervalInS = Configuration.getConfiguration().getServer().getPolling().getIntervalInS();
		if (Configuration.getConfiguration().getNavigation().getAlternativeJourneyPollingIntervalsInS().containsKey(urgency)) {
			alternativesPollingIntervalInS = (Integer) Configuration.getConfiguration().getNavigation().getAlternativeJourneyPollingIntervalsInS().get(urgency);
		}
	}

	@Override
	public void onReceiveUraResponse(UraResponseEntity response) {
		if (Log.D) {
			Log.d(TAG, "onReceiveUraResponse() " + Looper.myLooper().getThread().getName());
		}

		if (response == null) {
			return;
		}

		if (response instanceof JourneyWrapper) {
			JourneyWrapper update = (JourneyWrapper) response;
			// For an unknown id only the status is copied onto the current journey. The journey
			// and lastJourneyUpdate are otherwise kept, and the listener is still notified below.
			if (update.getStatus().equals(Journey.Status.UnknownId)) {
				if (Log.D) {
					Log.d(TAG, "onReceiveUraResponse() - journey unknown");
				}
				if (journey != null) {
					journey.getJourney().setStatus(update.getStatus());
				}
			} else {
				// An update-mode response is merged into a copy of the last stored journey;
				// without a stored journey the response is taken as it is.
				if (update.getDetailLevel().equals(Journey.Mode.Update) && (lastJourneyUpdate != null)) {
					JourneyWrapper copy = lastJourneyUpdate.copy();
					update = JourneyWrapper.getJourneyWrapperForJourney(JourneyUpdateMerger.mergeJourneyWithUpdate(copy.getJourney(), update.getJourney()));
				}
				lastJourneyUpdate = update;
				// setJourney stores the merged journey, recomputes intervals and replaces
				// lastJourneyUpdate with a copy of it.
				setJourney(update);
			}
			if (updateListener != null) {
				updateListener.onJourneyUpdateReceived(journey);
			}
		}
	}

	@Override
	public void onReceiveEmptyUraResponse() {
		if (updateListener != null) {
			updateListener.onReceiveEmptyJourneyUpdate(journey);
		}
		// An empty response is treated like a failure for restarting, and the delay is the current
		// update polling interval.
		if (isAutoRestart) {
			restartServerUpdates();
		}
	}

	@Override
	public void onFinishProcessingUraQuery() {
		if (updateListener != null) {
			// Receives lastJourneyUpdate rather than journey.
			updateListener.onFinishProcessingJourneyUpdate(lastJourneyUpdate);
		}
	}

	@Override
	public void onFailWithoutUraServer() {
		if (updateListener != null) {
			updateListener.onJourneyUpdateFailWithoutUraServer(journey);
		}
		if (isAutoRestart) {
			restartServerUpdates();
		}
	}

	@Override
	public void onFailWithoutInternetConnection() {
		if (updateListener != null) {
			updateListener.onJourneyUpdateFailWithoutInternetConnection(journey);
		}
		if (isAutoRestart) {
			restartServerUpdates();
		}
	}

	@Override
	public void onFailWithUnknownException(Exception ex) {
		if (updateListener != null) {
			updateListener.onJourneyUpdateFailUnknownCause(journey, ex);
		}
		if (isAutoRestart) {
			restartServerUpdates();
		}
	}

	@Override
	public void onFailGettingResponse() {
		if (updateListener != null) {
			updateListener.onJourneyUpdateFailGettingPredictions(journey);
		}
		if (isAutoRestart) {
			restartServerUpdates();
		}
	}

	/**
	 * Created when the object is constructed, so restarts run on the constructing thread's Looper.
	 */
	private final Handler restartServerUpdatesHandler = new Handler();
	private final Runnable restartServerUpdatesRunnable = new Runnable() {

		@Override
		public void run() {
			if (Log.V) {
				Log.v(TAG, "run()");
			}
			startServerUpdates();
		}
	};

	private void restartServerUpdates() {
		if (Log.V) {
			Log.v(TAG, "restartServerUpdates()");
		}
		// For example, a 30 s update interval posts the restart after 30000 ms. If the interval is
		// still 0, the restart is posted without delay.
		restartServerUpdatesHandler.postDelayed(restartServerUpdatesRunnable, getUpdatePollingIntervalInS() * 1000L);
	}

	/** Sets the JourneyAlternativesListener that receives status updates about the alternatives query. 
	 */
	public void setAlternativesListener(JourneyAlternativesListener alternativesListener) {
		this.alternativesListener = alternativesListener;
	}

	/** Sets the JourneyUpdateListener that receives status updates about the journey update. 
	 */
	public void setUpdateListener(JourneyUpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	public void setJourney(JourneyWrapper journey) {
		this.journey = journey;
		// A null journey leaves the intervals and lastJourneyUpdate unchanged.
		if (journey != null) {
			updatePollingInterval();
			lastJourneyUpdate = this.journey.copy();
		}
	}

	public JourneyWrapper getJourney() {
		return journey;
	}

	public void setAutoRestart(boolean isAutoRestart) {
		if (Log.V) {
			Log.v(TAG, "setAutoRestart() - isAutoRestart: " + isAutoRestart);
		}
		// Affects only later callbacks; a restart that is already posted stays queued until
		// stopServerUpdates removes it.
		this.isAutoRestart = isAutoRestart;
	}

	public boolean getAutoRestart() {
		if (Log.V) {
			Log.v(TAG, "getAutoRestart(): " + this.isAutoRestart);
		}
		return this.isAutoRestart;
	}

	/**
	 * @return Update polling interval in seconds. 
	 * The minimum time before receiving a new update.
	 */
	public int getUpdatePollingIntervalInS() {
		// 0 until updatePollingInterval has run while updateClient existed.
		return updatePollingIntervalInS;
	}

}

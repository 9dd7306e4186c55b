package de.quavatra.realtime.app.model.journeysearch;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.ura.query.Ura3JourneyQuery;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * Models the result of a journey search.
 */
public class JourneySearchResults implements Parcelable {
	private static final String TAG = JourneySearchResults.class.getName();
	private static final int DEFAULT_JOURNEY_CAPACITY = 16;
	/**
	 * Window within which moved arrival or departure times still count as the same search: 1000 *
	 * 60 * 5 = 300000 ms.
	 */
	private static final long DIRTY_TIME_THRESHOLD_IN_MILLIS = 1000L * 60 * 5; /* 5min */

	private JourneySearchState state = JourneySearchState.IDLE;
	private boolean isDirty = false;

	private final ArrayList<JourneyWrapper> journeys = new ArrayList<JourneyWrapper>(DEFAULT_JOURNEY_CAPACITY);
	private final HashSet<JourneyWrapper> journeysGatheredDuringSearchInProgress = new HashSet<JourneyWrapper>();
	private final TreeMap<Date, ArrayList<JourneyWrapper>> journeysByDate = new TreeMap<Date, ArrayList<JourneyWrapper>>();
	private JourneySearchSortingMode sortingMode = JourneySearchSortingMode.DEPARTURE_TIME_ASCENDING;
	/**
	 * 0 while there are no journeys.
	 */
	private int maxJourneyDurationInS = 0;

	/**
	 * -1 means no search has ever finished successfully.
	 */
	private long lastSuccessfulUpdateTimeStampInUnixEpochMillis = -1L;
	private JourneySearchErrorCode lastError = JourneySearchErrorCode.NO_ERROR;

	private Ura3JourneyQuery currentSearchSettings = null;
	private Ura3JourneyQuery lastSearchSettings = null;
	private Ura3JourneyQuery lastQuery = null;
	/**
	 * The same instance is kept for the object's lifetime; callers fill it in through
	 * getBaseJourney.
	 */
	private final Journey baseJourney = new Journey();

	private boolean hasNewResults;

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<JourneySearchResults> CREATOR = new Parcelable.Creator<JourneySearchResults>() {
		@Override
		public JourneySearchResults createFromParcel(Parcel in) {
			return new JourneySearchResults(in);
		}

		@Override
		public JourneySearchResults[] newArray(int size) {
			return new JourneySearchResults[size];
		}
	};

	/**
	 * Constructs a blank search results list in state @see {@link JourneySearchState#IDLE}.
	 */
	public JourneySearchResults() {
		if (Log.D) Log.d(TAG, "new JourneySearchResults()");
	}

	/**
	 * Unpacks a journey search results from a Parcel. Intended to be used by CREATOR
	 * 
	 * @param in Parcel with packed data.
	 * @see Parcelable
	 */
	@SuppressWarnings("unchecked")
	private JourneySearchResults(Parcel in) {
		if (Log.V) Log.v(TAG, "new JourneySearchResults()");

		// Fields are read in exactly the order writeToParcel writes them; both methods must change
		// together. Enum.valueOf throws IllegalArgumentException for a name the enum no longer
		// has. The gathered set, listeners, baseJourney and hasNewResults are not parcelled, so a
		// restored instance starts with none of them.
		state = Enum.valueOf(JourneySearchState.class, in.readString());
		isDirty = in.readInt() == 1;

		journeys.clear();
		journeys.addAll((ArrayList<JourneyWrapper>) in.readSerializable());

		journeysByDate.clear();
		journeysByDate.putAll((TreeMap<Date, ArrayList<JourneyWrapper>>) in.readSerializable());
		// Rebuild the per-date groups so they share the journey instances of the main list.
		splitJourneysByDayOfYear();

		sortingMode = Enum.valueOf(JourneySearchSortingMode.class, in.readString());
		maxJourneyDurationInS = in.readInt();
		lastSuccessfulUpdateTimeStampInUnixEpochMillis = in.readLong();
		lastError = Enum.valueOf(JourneySearchErrorCode.class, in.readString());

		currentSearchSettings = (Ura3JourneyQuery) in.readSerializable();
		lastSearchSettings = (Ura3JourneyQuery) in.readSerializable();
		lastQuery = (Ura3JourneyQuery) in.readSerializable();
	}

	/**
	 * Initializes the journey search results with a preset journeyList.
	 * 
	 * @param journeyList The journeyList to be preloaded.
	 */
	public JourneySearchResults(List<JourneyWrapper> journeyList) {
		if (Log.V) Log.v(TAG, "new JourneySearchResults()");

		// onUpdate fires here, but no listener can be registered yet.
		journeys.addAll(journeyList);
		updateJourneys();
	}

	private final ArrayList<OnJourneySearchResultsChangedListener> listeners = new ArrayList<OnJourneySearchResultsChangedListener>();

	/**
	 * Interface listener to track changes in journey search results.
	 */
	public interface OnJourneySearchResultsChangedListener {
		public void onIdle();

		public void onDirty();

		public void onClean();

		public void onNewSearchStart();

		public void onEarlierSearchStart();

		public void onLaterSearchStart();

		public void onUpdate(List<JourneyWrapper> allJourneys, long timeStampInMillis);

		public void onError(JourneySearchErrorCode reason);
	}

	/**
	 * Register an interface onto JourneySearchResults to notify the callback about events related to
	 * JourneySearchResults.
	 * 
	 * @param listenerCallback The {@link OnJourneySearchResultsChangedListener} to receive notifications of status
	 *            changes.
	 */
	public void addListener(OnJourneySearchResultsChangedListener listenerCallback) {
		if (Log.D) Log.d(TAG, "addListeners()");

		// Null is ignored. Registering the same listener twice makes it notified twice.
		if (null != listenerCallback) {
			this.listeners.add(listenerCallback);
		}
	}

	/**
	 * Unregister a callback from a JourneySearchResult's event queue.
	 * 
	 * @param listenerCallback The {@link OnJourneySearchResultsChangedListener} to remove the callback for.
	 */
	public void removeListener(OnJourneySearchResultsChangedListener listenerCallback) {
		if (Log.D) Log.d(TAG, "removeListener()");

		// Removes a single registration of the listener.
		this.listeners.remove(listenerCallback);
	}

	interface OnJourneySearchResultsChangedEvent {
		public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
				long timeStampInMillis, JourneySearchErrorCode reason);
	}

	/**
	 * Notifies registered callbacks about changes to the journey search results status.
	 * 
	 * @param event The event that occurred and should be announced.
	 * @param allJourneys Updated journeys, may be null.
	 * @param timeStampInMillis Timestamp of the last update.
	 * @param reason Reason for the last error.
	 * @see JourneySearchErrorCode
	 */
	private void fireEvent(OnJourneySearchResultsChangedEvent event, List<JourneyWrapper> allJourneys,
			long timeStampInMillis, JourneySearchErrorCode reason) {
		// Listeners are iterated directly. Adding or removing a listener from inside a callback
		// throws ConcurrentModificationException.
		for (OnJourneySearchResultsChangedListener listener : listeners) {
			event.raise(listener, allJourneys, timeStampInMillis, reason);
		}
	}

	/**
	 * Provides the current state of the journey search results model.
	 * 
	 * @return {@link JourneySearchState}
	 */
	public JourneySearchState getState() {
		if (Log.V) Log.v(TAG, "getState()");

		return this.state;
	}

	/**
	 * Provides information, whether the set search settings are different from the settings used for the last
	 * journey search query or not.
	 * 
	 * @return false if there is no last search request at all or if no current search settings are set
	 * @see #getSearchSettings
	 */
	public boolean isDirty() {
		if (Log.V) Log.v(TAG, "isDirty()");

		// The cached flag is refreshed on every call, so it follows the settings even if they were
		// edited in place.
		this.isDirty = areSettingsDirty();
		return this.isDirty;
	}

	/**
	 * Get the Search Settings for restoring purposes.
	 * 
	 * @return {@link Ura3JourneyQuery} object describing the current search settings
	 */
	public Ura3JourneyQuery getSearchSettings() {
		if (Log.V) Log.v(TAG, "getSearchSettings()");

		// setSearchSettings or beginNewSearch must have been called first, otherwise
		// currentSearchSettings is null. Callers get a copy, so editing it does not change the
		// stored settings.
		return this.currentSearchSettings.copy();
	}

	/**
	 * Set the current search settings to check against the last search queries settings.
	 * 
	 * @param currentSearchSettings - {@link Ura3JourneyQuery} object describing the current search settings
	 * @see #getSearchSettings
	 */
	public void setSearchSettings(Ura3JourneyQuery currentSearchSettings) {
		if (Log.V) Log.v(TAG, "setSearchSettings()");

		this.currentSearchSettings = currentSearchSettings;

		// Dirty or clean events are only fired once a previous search exists to compare against.
		if (null != this.lastSearchSettings) {
			this.isDirty = areSettingsDirty();

			if (isDirty) {
				fireEvent(new OnJourneySearchResultsChangedEvent() {
					@Override
					public void raise(OnJourneySearchResultsChangedListener listener,
							List<JourneyWrapper> allJourneys, long timeStampInMillis, JourneySearchErrorCode reason) {
						listener.onDirty();
					}
				}, null, 0L, JourneySearchErrorCode.NO_ERROR);
			} else {
				fireEvent(new OnJourneySearchResultsChangedEvent() {
					@Override
					public void raise(OnJourneySearchResultsChangedListener listener,
							List<JourneyWrapper> allJourneys, long timeStampInMillis, JourneySearchErrorCode reason) {
						listener.onClean();
					}
				}, null, 0L, JourneySearchErrorCode.NO_ERROR);
			}
		}
	}

	/**
	 * Provides information, whether the set search settings are different from the settings used for the last journey
	 * search query or not.
	 * 
	 * @return false if there is no last search request at all or if no current search settings are set
	 * @see #getSearchSettings
	 */
	private boolean areSettingsDirty() {
		if (Log.V) Log.v(TAG, "areSettingsDirty()");

		boolean isDirty = false;
		// The times are zeroed on both queries so that equals compares only the other search
		// fields. The real times are captured first and put back in step 4. Nothing may return or
		// throw between zeroing and restoring, or both queries keep zero times.
		if (null != this.lastSearchSettings && null != this.currentSearchSettings) {
			/*
			 * 1. preserve current times and reset times to get compatible timestamps for easy object comparison
			 */
			long lastArrivalTime = this.lastSearchSettings.getArrivalTime();
			long lastDepartureTime = this.lastSearchSettings.getDepartureTime();
			long currentArrivalTime = this.currentSearchSettings.getArrivalTime();
			long currentDepartureTime = this.currentSearchSettings.getDepartureTime();

			/*
			 * 2. reset time on both search queries
			 */
			this.lastSearchSettings.setArrivalTime(0);
			this.lastSearchSettings.setDepartureTime(0);
			this.currentSearchSettings.setArrivalTime(0);
			this.currentSearchSettings.setDepartureTime(0);

			/*
			 * 3. check other fields for changes
			 */
			if (this.lastSearchSettings.equals(this.currentSearchSettings)) {
				// Only the times are left to compare, and they count as changed only when one
				// differs by more than 5 minutes. A 4-minute shift is not dirty; a 6-minute shift
				// is.
				boolean isArrivalDirty = Math.abs(currentArrivalTime - lastArrivalTime) > DIRTY_TIME_THRESHOLD_IN_MILLIS;
				boolean isDepartureDirty = Math.abs(currentDepartureTime - lastDepartureTime) > DIRTY_TIME_THRESHOLD_IN_MILLIS;
				isDirty = isArrivalDirty || isDepartureDirty;
			} else {
				/* If we get here a difference in some search criteria occurred. */
				isDirty = true;
			}

			/*
			 * 4. restore original times
			 */
			this.lastSearchSettings.setArrivalTime(lastArrivalTime);
			this.lastSearchSettings.setDepartureTime(lastDepartureTime);
			this.currentSearchSettings.setArrivalTime(currentArrivalTime);
			this.currentSearchSettings.setDepartureTime(currentDepartureTime);
		}

		return isDirty;
	}

	/**
	 * Provides the parameters of the journey planner query used for the last search request.
	 * 
	 * @return May be null.
	 */
	public Ura3JourneyQuery getLastQuery() {
		if (Log.V) Log.v(TAG, "getLastQuery()");

		return this.lastQuery;
	}

	/**
	 * Info on how many journeys are stored and ready to be taken.
	 * 
	 * @return 0 for a new (or cleared) result set, >0 when at least one journey is available.
	 */
	public int getJourneyCount() {
		if (Log.V) Log.v(TAG, "getJourneyCount()");

		return this.journeys.size();
	}

	/**
	 * Retrieves the i-th {@link JourneyWrapper} from the journey result list.
	 * 
	 * @param zeroIdx Zero-based index.
	 * @return {@link JourneyWrapper} object on location zeroIdx.
	 */
	public JourneyWrapper getJourney(int zeroIdx) {
		if (Log.V) Log.v(TAG, "getJourney() - index: " + zeroIdx);

		return this.journeys.get(zeroIdx);
	}

	/**
	 * Provides an ordered list of managed dates for retrieving subsets of journeys from getJourneyForDate(Date, int).
	 * 
	 * @return Array of dates, 1 entry per day. May be empty if no journeys have been found.
	 */
	public List<Date> getDates() {
		if (Log.V) Log.v(TAG, "getDates()");

		// Returns a new list in ascending date order. Changing it does not affect the stored
		// groups.
		return new ArrayList<Date>(this.journeysByDate.keySet());
	}

	/**
	 * Returns how many {@link JourneyWrapper} objects are stored in the sorted journey array for the given date.
	 * 
	 * @param date Date to be checked.
	 * @return 0 if no journeys are available, >0 otherwise.
	 */
	public int getJourneyCountForDate(Date date) {
		if (Log.V) Log.v(TAG, "getJourneyCountForDate()");

		if (this.journeysByDate.containsKey(date)) return this.journeysByDate.get(date).size();
		else return 0;
	}

	/**
	 * Retrieves the i-th {@link JourneyWrapper} from the 'date' slot of the journey result array.
	 * 
	 * @param date Date to select polling from.
	 * @param zeroIdx Zero-based index.
	 * @return {@link JourneyWrapper} object on location zeroIdx, or null if there is none.
	 */
	public JourneyWrapper getJourneyForDate(Date date, int zeroIdx) {
		if (Log.V) Log.v(TAG, "getJourneyForDate()");

		// Returns null for an unknown date or an index past the end of that day's list.
		if (this.journeysByDate.containsKey(date) && zeroIdx < this.journeysByDate.get(date).size()) {
			return this.journeysByDate.get(date).get(zeroIdx);
		} else {
			return null;
		}
	}

	/**
	 * Changes the sorting mode used to order the elements in the journeys and journeysByDate arrays.
	 * 
	 * @param newSortingMode New sorting scheme the search results should be displayed in.
	 */
	public void setSortingMode(JourneySearchSortingMode newSortingMode) {
		if (Log.V) Log.v(TAG, "setSortingMode()");

		// Null or the current mode changes nothing. Any other mode re-sorts the journeys and fires
		// onUpdate.
		if (null != newSortingMode && false == newSortingMode.equals(this.sortingMode)) {
			this.sortingMode = newSortingMode;
			updateJourneys();
		}
	}

	/**
	 * Describe error state for JourneySearchResults.
	 * 
	 * @return Getter for the last journey search error. For Information if error occurred or not check against
	 *         {@link JourneySearchErrorCode#NO_ERROR}.
	 */
	public JourneySearchErrorCode getLastError() {
		if (Log.V) Log.v(TAG, "getLastError()");

		return this.lastError;
	}

	/**
	 * Getter for the last update time stamp of this Journey Search Results
	 * 
	 * @return The last successful update time stamp as a Unix epoch time stamp or -1 if JourneySearchResults was never
	 *         successfully updated.
	 */
	public long getLastSuccessfulUpdateTimeStampInUnixEpochMillis() {
		if (Log.V) Log.v(TAG, "getLastSuccessfulUpdateTimeStampInUnixEpochMillis()");

		return this.lastSuccessfulUpdateTimeStampInUnixEpochMillis;
	}

	/**
	 * Get the longest journey duration in the set.
	 * 
	 * @return Maximum total journey duration in seconds over the set of journeys in the search results
	 */
	public int getMaxJourneyDurationInS() {
		if (Log.V) Log.v(TAG, "getMaxJourneyDurationInS()");

		return this.maxJourneyDurationInS;
	}

	/**
	 * Get the base journey, that is a Journey holding the information of the start and end location for the search.
	 * 
	 * @return Journey holding start and destination, may be an empty Journey.
	 */
	public Journey getBaseJourney() {
		return this.baseJourney;
	}

	// ################### Data Provision API ########################

	/**
	 * Set the search settings of the last request.
	 * 
	 * @param lastSearchSettings {@link Ura3JourneyQuery} object holding the last search parameters
	 */
	public void setLastSearchSettings(Ura3JourneyQuery lastSearchSettings) {
		this.lastSearchSettings = lastSearchSettings;
	}

	/**
	 * Starts a new search for journeys to the JourneySearchResults model. Stores the search options as reference for
	 * the search and puts the model into 'searching' state.
	 * 
	 * @param searchSettings Query object storing the search options.
	 */
	public void beginNewSearch(@NonNull Ura3JourneyQuery searchSettings) {
		if (Log.D) Log.d(TAG, "beginNewSearch()");

		// New searches are only accepted from IDLE; otherwise the call is logged and ignored.
		// Unlike earlier and later searches, a new search discards all existing journeys.
		if (JourneySearchState.IDLE == this.state) {
			this.journeys.clear();
			this.journeysGatheredDuringSearchInProgress.clear();
			this.journeysByDate.clear();

			// lastSearchSettings must be set before setSearchSettings. Both then refer to the same
			// query, so the settings compare as clean and listeners receive onClean.
			this.lastSearchSettings = searchSettings;
			setSearchSettings(searchSettings);

			this.lastQuery = searchSettings;

			setState(JourneySearchState.NEW_SEARCH_IN_PROGRESS);
		} else {
			if (Log.E) Log.w(TAG, "beginNewSearch() - Cannot start a new search from state " + this.state);
		}
	}

	/**
	 * Starts a new search for earlier journeys to the JourneySearchResults model. Stores the query and resets the
	 * gathered journeys.
	 * 
	 * @param query Query object storing the search options.
	 */
	public void beginEarlierSearch(@NonNull Ura3JourneyQuery query) {
		if (Log.D) Log.d(TAG, "beginEarlierSearch()");

		// Earlier searches keep the current journeys and merge new ones into them in finishSearch.
		if (JourneySearchState.IDLE == this.state) {
			this.lastQuery = query;

			journeysGatheredDuringSearchInProgress.clear();

			setState(JourneySearchState.EARLIER_SEARCH_IN_PROGRESS);
		} else {
			if (Log.E) Log.w(TAG, "beginEarlierSearch() - Cannot start search for earlier journeys from state "
					+ this.state);
		}
	}

	/**
	 * Starts a new search for later journeys to the JourneySearchResults model. Stores the query and resets the
	 * gathered journeys.
	 * 
	 * @param lastQuery Query object storing the search options.
	 */
	public void beginLaterSearch(@NonNull Ura3JourneyQuery lastQuery) {
		if (Log.D) Log.d(TAG, "beginLaterSearch()");

		// Later searches keep the current journeys and merge new ones into them in finishSearch.
		if (JourneySearchState.IDLE == this.state) {
			this.lastQuery = lastQuery;

			journeysGatheredDuringSearchInProgress.clear();

			setState(JourneySearchState.LATER_SEARCH_IN_PROGRESS);
		} else {
			if (Log.E) Log.e(TAG, "beginLaterSearch() - Cannot start search for later journeys from state " + this.state);
		}
	}

	/**
	 * Cancels the current search, dropping the gathered journeys and reverting JourneySearchResults to idle mode.
	 */
	public void cancelSearch() {
		if (Log.D) Log.d(TAG, "cancelSearch()");

		// Existing journeys are kept; only journeys gathered by the cancelled search are dropped.
		if (JourneySearchState.IDLE != this.state) {
			journeysGatheredDuringSearchInProgress.clear();
			setState(JourneySearchState.IDLE);
		} else {
			if (Log.E) Log.e(TAG, "beginLaterSearch() - Cannot cancel search in IDLE state.");
		}
	}

	/**
	 * Gathers search results during a search phase in a temporary set.
	 * 
	 * @param results Results to be added to the temporary set.
	 */
	public void gatherResults(@NonNull JourneyWrapperResults results) {
		if (Log.V) Log.v(TAG, "gatherResults()");

		// May be called repeatedly during a search. The set accumulates until finishSearch or a
		// cancel.
		journeysGatheredDuringSearchInProgress.addAll(results.getResultList());
	}

	/**
	 * Finishes the search, merging the gathered results.
	 * 
	 * <ul>
	 * <li>Merges temporary set with list of available journeys.</li>
	 * <li>Updates last error code and timestamp.</li>
	 * <li>Sorts new list of journeys.</li>
	 * <li>Resets the state to idle.</li>
	 * </ul>
	 */
	public void finishSearch() {
		if (Log.D) Log.d(TAG, "finishSearch()");

		addGatheredResults();

		// This must run after addGatheredResults, which sets the journey count and hasNewResults,
		// and before setState(IDLE), because it picks the error from the in-progress state.
		updateErrorCodeAndTimeStampForNewResults();

		updateJourneys();
		setState(JourneySearchState.IDLE);
	}

	/**
	 * Add new search results incrementally.
	 */
	private void addGatheredResults() {
		if (Log.D) Log.d(TAG, "addGatheredResults()");

		boolean addedNew = false;
		for (JourneyWrapper journey : journeysGatheredDuringSearchInProgress) {
			// contains and indexOf use JourneyWrapper.equals. An equal journey replaces the stored
			// one at the same position, and only genuinely new journeys set hasNewResults. The
			// HashSet has already merged duplicates within one search.
			if (!this.journeys.contains(journey)) {
				this.journeys.add(journey);
				addedNew = true;
			} else {
				this.journeys.set(this.journeys.indexOf(journey), journey);
			}
		}

		/* Decide, if there are new results, for ViewChange information */
		setHasNewResults(addedNew);

		journeysGatheredDuringSearchInProgress.clear();
	}

	/**
	 * Ends a search in failure mode.
	 * 
	 * @param errorCode {@link JourneySearchErrorCode} describing the failure.
	 */
	public void finishSearchWithError(JourneySearchErrorCode errorCode) {
		if (Log.V) Log.v(TAG, "finishSearchWithError()");

		// Existing journeys stay untouched. Listeners get the live list, not a copy.
		if (JourneySearchState.IDLE != this.state) {
			lastError = errorCode;
			fireEvent(new OnJourneySearchResultsChangedEvent() {
				@Override
				public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
						long timeStampInMillis, JourneySearchErrorCode reason) {
					if (Log.V) Log.v(TAG, "raise()");

					listener.onError(reason);
				}
			}, journeys, System.currentTimeMillis(), this.lastError);
			setState(JourneySearchState.IDLE);
		} else {
			if (Log.E) Log.w(TAG, "finishSearchWithError() - Cannot add Results in state IDLE.");
		}
	}

	/**
	 * Updates the lastError and lastSuccessfulUpdateTimeStampInUnixEpochMillis fields of the model depending on the
	 * state of the finished search. Fires the error event to all registered observers if no journeys are available.
	 */
	private void updateErrorCodeAndTimeStampForNewResults() {
		if (Log.V) Log.v(TAG, "updateErrorCodeAndTimeStampForNewResults()");

		// If called while IDLE with no journeys, none of the branches match, so lastError stays as
		// it was and is reported again.
		if (journeys.size() == 0) {
			/*
			 * The journeys list is empty, so set the error matching the kind of search.
			 */
			if (JourneySearchState.NEW_SEARCH_IN_PROGRESS == state) {
				lastError = JourneySearchErrorCode.NO_RESULTS;
			} else if (JourneySearchState.EARLIER_SEARCH_IN_PROGRESS == state) {
				lastError = JourneySearchErrorCode.NO_EARLIER_RESULTS;
			} else if (JourneySearchState.LATER_SEARCH_IN_PROGRESS == state) {
				lastError = JourneySearchErrorCode.NO_LATER_RESULTS;
			}

			fireEvent(new OnJourneySearchResultsChangedEvent() {
				@Override
				public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
						long timeStampInMillis, JourneySearchErrorCode reason) {
					if (Log.V) Log.v(TAG, "raise()");

					listener.onError(reason);
				}
			}, journeys, System.currentTimeMillis(), this.lastError);
		} else if (!isHasNewResults() && state == JourneySearchState.EARLIER_SEARCH_IN_PROGRESS) {
			/* If access worked but there are no earlier results */
			lastError = JourneySearchErrorCode.NO_EARLIER_RESULTS;
		} else if (!isHasNewResults() && state == JourneySearchState.LATER_SEARCH_IN_PROGRESS) {
			/* If access worked but there are no later results */
			lastError = JourneySearchErrorCode.NO_LATER_RESULTS;
		} else {
			lastError = JourneySearchErrorCode.NO_ERROR;
			// The timestamp only moves here, so it reflects the last search that brought usable
			// results.
			lastSuccessfulUpdateTimeStampInUnixEpochMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Update journey search results when a detailed instance of a journey was received.
	 * 
	 * @param journey Updated journey, must not be null.
	 */
	public void updateJourneyWithDetails(JourneyWrapper journey) {
		if (Log.V) Log.v(TAG, "updateJourneyWithDetails()");

		if (null == journey || null == journey.getUuid()) {
			if (Log.E) Log.e(TAG, "updateJourneyWithDetails() - Aborting update with invalid journey.");
			return;
		}

		int oldIndex = -1;

		/* Step 1: Find old Journey */
		for (int i = 0; i < journeys.size(); ++i) {
			// Every stored journey must have a non-null uuid for this match.
			if (journeys.get(i).getUuid().equals(journey.getUuid())) {
				oldIndex = i;
				break;
			}
		}

		/* Step 2: Replace it with the updated one */
		if (-1 != oldIndex) {
			// The updated journey is appended, and updateJourneys re-sorts it into place. A uuid
			// not already stored is ignored.
			journeys.remove(oldIndex);
			journeys.add(journey);
			updateJourneys();
		}
	}

	/**
	 * <ul>
	 * <li>Sorts the new list of journeys.</li>
	 * <li>Updates arrays storing journeys information for each date.</li>
	 * <li>Fires the onUpdate event to registered observers.</li>
	 * </ul>
	 */
	private void updateJourneys() {
		sortJourneys();
		maxJourneyDurationInS = updateMaxJourneyDurationInS();

		fireEvent(new OnJourneySearchResultsChangedEvent() {
			@Override
			public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
					long timeStampInMillis, JourneySearchErrorCode reason) {
				if (Log.V) Log.v(TAG, "raise()");

				listener.onUpdate(allJourneys, timeStampInMillis);
			}
		}, new ArrayList<JourneyWrapper>(journeys), System.currentTimeMillis(), JourneySearchErrorCode.NO_ERROR);
	}

	/**
	 * Sorts the main journeys array and splits it into sub-arrays for each day
	 */
	private void sortJourneys() {
		if (Log.V) Log.v(TAG, "sortJourneys()");

		Collections.sort(journeys, sortingMode.comparator);
		splitJourneysByDayOfYear();
		// Rebuilds journeys from the TreeMap, so the final order is by day, earliest first, and by
		// sortingMode only within a day. Even a descending mode keeps the days ascending.
		sequentializeJourneysByDayOfYear();
	}

	/**
	 * Splits the list of journeys into smaller chunks grouped by date.
	 */
	private void splitJourneysByDayOfYear() {
		if (Log.V) Log.v(TAG, "splitJourneysByDayOfYear()");

		journeysByDate.clear();

		for (JourneyWrapper journey : journeys) {
			// Journeys are grouped by the local calendar day of their start time. For example,
			// 14:35 and 23:10 on the same day share one key, that day's local midnight.
			Date today = timeInMillisToDateDroppingTime(journey.getStartTimeInUnixEpochMillis());
			if (null == journeysByDate.get(today)) {
				journeysByDate.put(today, new ArrayList<JourneyWrapper>());
			}

			journeysByDate.get(today).add(journey);
		}
	}

	private Date timeInMillisToDateDroppingTime(long timeInMillis) {
		if (Log.V) Log.v(TAG, "timeInMillisToDateDroppingTime()");

		// Calendar.getInstance() uses the device's default time zone, so the day boundaries follow
		// that zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * Sequentializes the splitted arrays into the main journeys array for the getJourneyCount()/getJourney() API
	 */
	private void sequentializeJourneysByDayOfYear() {
		if (Log.V) Log.v(TAG, "sequentializeJourneysByDayOfYear()");

		journeys.clear();
		for (ArrayList<JourneyWrapper> journeyArray : journeysByDate.values()) {
			for (JourneyWrapper journey : journeyArray) {
				journeys.add(journey);
			}
		}
	}

	private int updateMaxJourneyDurationInS() {
		if (Log.V) Log.v(TAG, "updateMaxJourneyDurationInS()");

		int result = 0;
		for (JourneyWrapper journey : journeys) {
			// Each journey must provide a "Total" entry, since unboxing a missing one throws. With
			// no journeys the result stays 0.
			result = Math.max(result, journey.getDurationsInS().get("Total"));
		}

		return result;
	}

	/**
	 * Ensure consistency between JourneysWrapper objects and the JourneySearchResults objects's basic information like
	 * start and end location.
	 */
	public void updateStartAndDestination() {
		if (Log.V) Log.v(TAG, "updateStartAndDestination()");

		/* Update journeys with the locations of the base journey */
		for (JourneyWrapper journey : journeys) {
			if (this.baseJourney.getStartLocation() != null) {
				journey.getJourney().setStartLocation(this.baseJourney.getStartLocation());
			}
			if (this.baseJourney.getEndLocation() != null) {
				journey.getJourney().setEndLocation(this.baseJourney.getEndLocation());
			}
		}
	}

	/**
	 * Handles state change consistent to the api this state represents.
	 * 
	 * @param newState New state name.
	 */
	private void setState(JourneySearchState newState) {
		if (Log.V) Log.v(TAG, "setState() - state: " + newState);

		// Events fire only on a real state change. A state with no branch below throws.
		if (state != newState) {
			state = newState;

			if (JourneySearchState.IDLE == state) {
				fireEvent(new OnJourneySearchResultsChangedEvent() {
					@Override
					public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
							long timeStampInMillis, JourneySearchErrorCode reason) {
						if (Log.V) Log.v(TAG, "raise()");

						listener.onIdle();
					}
				}, null, -1l, JourneySearchErrorCode.NO_ERROR);
			} else if (JourneySearchState.NEW_SEARCH_IN_PROGRESS == state) {
				fireEvent(new OnJourneySearchResultsChangedEvent() {
					@Override
					public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
							long timeStampInMillis, JourneySearchErrorCode reason) {
						if (Log.V) Log.v(TAG, "raise()");

						listener.onNewSearchStart();
					}
				}, null, -1l, JourneySearchErrorCode.NO_ERROR);
			} else if (JourneySearchState.EARLIER_SEARCH_IN_PROGRESS == state) {
				fireEvent(new OnJourneySearchResultsChangedEvent() {
					@Override
					public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
							long timeStampInMillis, JourneySearchErrorCode reason) {
						if (Log.V) Log.v(TAG, "raise()");

						listener.onEarlierSearchStart();
					}
				}, null, -1l, JourneySearchErrorCode.NO_ERROR);
			} else if (JourneySearchState.LATER_SEARCH_IN_PROGRESS == state) {
				fireEvent(new OnJourneySearchResultsChangedEvent() {
					@Override
					public void raise(OnJourneySearchResultsChangedListener listener, List<JourneyWrapper> allJourneys,
							long timeStampInMillis, JourneySearchErrorCode reason) {
						if (Log.V) Log.v(TAG, "raise()");

						listener.onLaterSearchStart();
					}
				}, null, -1l, JourneySearchErrorCode.NO_ERROR);
			} else {
				throw new IllegalStateException("Method implementation incomplete, encountered unknown state " + state);
			}
		}
	}

	// ################### Parcelable - Interface Implementation ###################

	@Override
	public int describeContents() {
		if (Log.V) Log.v(TAG, "describeContents()");

		// No file descriptors are parcelled.
		return 0;
	}

	/**
	 * Packs a journey search results into a Parcel.
	 * 
	 * @param dest Destination for the Parcel.
	 * @param flags Additional flags.
	 * @see Parcelable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (Log.V) Log.v(TAG, "writeToParcel()");

		// The write order must match the read order in the Parcel constructor. writeSerializable
		// requires every stored JourneyWrapper, Date and query to be Serializable.
		dest.writeString(state.name());
		dest.writeInt(isDirty ? 1 : 0);
		dest.writeSerializable(journeys);
		dest.writeSerializable(journeysByDate);
		dest.writeString(sortingMode.name());
		dest.writeInt(maxJourneyDurationInS);
		dest.writeLong(lastSuccessfulUpdateTimeStampInUnixEpochMillis);
		dest.writeString(lastError.name());

		dest.writeSerializable(currentSearchSettings);
		dest.writeSerializable(lastSearchSettings);
		dest.writeSerializable(lastQuery);
	}

	/**
	 * Getter for information, if new journeys were added to this object by the last finished search.
	 * 
	 * @return the hasNewResults
	 */
	public boolean isHasNewResults() {
		if (Log.V) Log.v(TAG, "isHasNewResults()");

		return hasNewResults;
	}

	/**
	 * Setter for information, if new journeys were added to this object by the last finished search.
	 * 
	 * @param hasNewResults the hasNewResults to set
	 */
	private void setHasNewResults(boolean hasNewResults) {
		if (Log.V) Log.v(TAG, "setHasNewResults()");

		this.hasNewResults = hasNewResults;
	}
}

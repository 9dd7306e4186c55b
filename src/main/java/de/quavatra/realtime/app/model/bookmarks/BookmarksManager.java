package de.quavatra.realtime.app.model.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.quavatra.realtime.app.broadcastreceiver.JourneyBookmarkConflictReceiver;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.model.JourneyAlternativeArgs;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.StopPointFilterSetting;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.BookmarkWidgetDataProvider;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.WidgetHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A singleton that manages favorites. These can be stop points, journeys, journey alternatives,
 * filter settings and journey search presets.
 *
 */
public class BookmarksManager extends SQLiteOpenHelper {

    /**
     * Stored as the SQLite database file name, so changing it makes the helper open a different,
     * empty database.
     */
    public static final String DATABASE_NAME = "bookmarks.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers the
     * next time the database is opened.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * The context to use.
     */
    private final Context context;    
	/**
	 * The current instance of the {@link BookmarksManager}.
	 */
	private static BookmarksManager manager = null;
	/**
	 * A list of all stop points saved in the manager.
	 */
	private final CopyOnWriteArrayList<UraStopInformationResponse> stopPoints = new CopyOnWriteArrayList<UraStopInformationResponse>();
	/**
	 * The filter settings to use. Keys are stop point ids while values are filter settings for filtering bulletins of a certain
	 * stop point. 
	 */
	private ConcurrentHashMap<String, HashSet<StopPointFilterSetting>> filterSettings = new ConcurrentHashMap<String, HashSet<StopPointFilterSetting>>();
	/**
	 * The list of the manager's observers.
	 */
	private final CopyOnWriteArrayList<BookmarksManagerListener> listeners = new CopyOnWriteArrayList<BookmarksManagerListener>();
    /**
     * The journeys to use.
     */
    private CopyOnWriteArrayList<JourneyBookmark> journeys = new CopyOnWriteArrayList<JourneyBookmark>();
    /**
     * The journey alternatives to use. Keys are journey bookmark UUIDs while values are sets of
     * journey alternative UUIDs for the respecting UUID. Used exclusively for quick reference
     * inside the book marks manager class and has no use outside of it.
     */
    private final ConcurrentHashMap<String, HashSet<String>> journeyAlternatives;
	/**
	 * A list containing all presets for journey searches.
	 */
	private CopyOnWriteArrayList<JourneySearchPreset> journeySearchPresets = new CopyOnWriteArrayList<JourneySearchPreset>();
	/**
	 * The tag for the class
	 */
	private static final String TAG = BookmarksManager.class.getName();
	/**
	 * The database instance to use for get access calls.
	 */
    private SQLiteDatabase db = null;
    /**
     * A simple facade to do more high level things.
     */
    protected StaticMapDataFacadeSync staticMapDataFacade;
	
	/**
	 * Hidden constructor for the singleton to ensure its uniqueness.
	 */
	private BookmarksManager(Context context) {
	    // The helper only records these arguments; the database is opened below by
	    // getWritableDatabase.
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    if (Log.D) Log.d(TAG, "BookmarksManager() - super was called");
	    this.context = context;
        this.staticMapDataFacade = new StaticMapDataFacadeSync(this.context);
        // Opening the database runs onCreate or onUpgrade first, so the tables exist and match
        // DATABASE_VERSION before the loads below read them.
        db = this.getWritableDatabase();
        // Needs db and staticMapDataFacade, which are set above.
        createStopPointsFromBookmarks();
        filterSettings = BookmarksTableStopPointFilterSettings.getAllFilterSettings(db);
        journeys = BookmarksTableJourneys.getAllJourneyBookmarks(db);
        journeyAlternatives = BookmarksTableJourneyAlternatives.getAllJourneyAlternatives(db);
        journeySearchPresets = BookmarksTableJourneySearchPresets.getAllPresets(db);
	}
	
    /**
     * Create a list of {@link UraStopInformationResponse} objects from the stop point bookmarks in the database.
     */
    private void createStopPointsFromBookmarks() {
        if (Log.I) Log.i(TAG, "createStopPointsFromBookmarks()");
        CopyOnWriteArrayList<String> stopPointBookmarks = BookmarksTableStopPoints.getAllStopPointBookmarks(db);
        this.stopPoints.clear();
        for(String bookmark: stopPointBookmarks) {
            // Stop ids for which no stop information is returned are skipped, so the list can hold
            // fewer entries than the table.
            UraStopInformationResponse stopPoint = this.staticMapDataFacade.getStopInfo(bookmark);
            if(stopPoint != null) {
                this.stopPoints.add(stopPoint);
            }
        }
    }    
	
	/**
	 * Initialize the manager if it has not been initialized yet.
	 * 
	 */
	public static void initManager(Context context) {
		if (Log.I) Log.i(TAG, "initManager()");
		// Only the first call builds the manager; later calls keep the first context and ignore
		// their own.
		if(BookmarksManager.manager == null) {
			BookmarksManager.manager = new BookmarksManager(context);
		}
	}
	
	/**
	 * Retrieve the current {@link BookmarksManager} instance. Throws a {@link RuntimeException} if
	 * {@link #initManager(Context)} has not been called before.
	 * 
	 * @return the current {@link BookmarksManager} instance
	 */
	public static BookmarksManager getManager() {
	    if (Log.V) Log.v(TAG, "getManager()");
		// Callers must run initManager beforehand; otherwise this throws instead of returning
		// null.
		if(BookmarksManager.manager == null) {
		    throw new RuntimeException("Bookmarks manager has not been initialized using initManager(), yet");
        }
		return BookmarksManager.manager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    if (Log.I) Log.i(TAG, "onCreate()");
		BookmarksTableStopPoints.onCreate(db);
        BookmarksTableStopPointFilterSettings.onCreate(db);
        BookmarksTableJourneys.onCreate(db);
        BookmarksTableJourneyAlternatives.onCreate(db);
		BookmarksTableJourneySearchPresets.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.I) Log.i(TAG, "onUpgrade()");
		// Each table migrates itself from oldVersion to newVersion; the tables are upgraded in the
		// same order they are created in onCreate.
		BookmarksTableStopPoints.onUpgrade(db, oldVersion, newVersion);
		BookmarksTableStopPointFilterSettings.onUpgrade(db, oldVersion, newVersion);
		BookmarksTableJourneys.onUpgrade(db, oldVersion, newVersion);
		BookmarksTableJourneyAlternatives.onUpgrade(db, oldVersion, newVersion);
		BookmarksTableJourneySearchPresets.onUpgrade(db, oldVersion, newVersion);
	}
	
	/*
	 * Listener Methods
	 */
	
	/**
	 * Add a listener for updates on the bookmarks manager.
	 * 
	 * @param listener the listener to add
	 */
	public void addListener(final BookmarksManagerListener listener) {
	    if (Log.V) Log.v(TAG, "addUpdateListener()");
		// A null listener is ignored, so the notify loops never meet a null entry.
		if (listener != null) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Remove a listener previously added by {@link #addListener(BookmarksManagerListener)}.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeListener(final BookmarksManagerListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Notify all listeners that a stop point has been added to the manager.
	 * 
	 * @param position The position of the stop point to add
	 */
	private void fireOnStopPointAdded(final int position) {
	    // Reads the element at position, so this must run after the stop point has been added to
	    // the list.
	    final UraStopInformationResponse addedStopPoint = this.stopPoints.get(position);
	    for (final BookmarksManagerListener listener : this.listeners) {
	        listener.onStopPointAdded(position, addedStopPoint);
	    }
	}	
	
	/**
	 * Notify all listeners that a stop point has been removed from the manager .
	 * 
	 * @param position The position of the stop point to remove
     * @param response the aforementioned stop point
	 */
	private void fireOnStopPointRemoved(final int position, final UraStopInformationResponse response) {
	    for(final BookmarksManagerListener listener : this.listeners) {
	        listener.onStopPointRemoved(position, response);
	    }
	}
	
	/**
	 * Notify all listeners that a journey has been added to the manager.
	 * 
	 * @param position The position of the added journey
	 */
	private void fireOnJourneyAdded(final int position) {
        if (Log.V) Log.v(TAG, "fireOnJourneyAdded() - index: " + position);
        final JourneyBookmark journey = this.journeys.get(position);
        for(final BookmarksManagerListener listener: this.listeners) {
            listener.onJourneyAdded(position, journey);
        }
	}
    
    /**
     * Notify all listeners that a journey has been removed from the manager.
     * 
     * @param position The position of the journey to remove
     * @param removedJourney the journey that was removed
     */
    private void fireOnJourneyRemoved(final int position, JourneyBookmark removedJourney) {
        if (Log.V) Log.v(TAG, "fireOnJourneyRemoved() - index: " + position);
        for(final BookmarksManagerListener listener : this.listeners) {
            listener.onJourneyRemoved(position, removedJourney);
        }
    }
    
    /**
     * Notify all listeners that time data of a journey has been modified.
     * 
     * @param position The position of the journey to modify
     * @param journey the aforementioned journey
     */
    private void fireOnJourneyTimeDataChanged(int position, final JourneyBookmark journey) {
        if (Log.V) Log.v(TAG, "fireOnJourneyTimeDataChanged() - index: " + position);
        for(BookmarksManagerListener listener : this.listeners) {
            listener.onJourneyTimeDataModified(position, journey);
        }
    }
    
    /**
     * Notify all listeners that a journey overlaps with other journeys known to the bookmarks manager.
     * 
     * @param journey the aforementioned journey
     * @param overlappingJourneys a list of other journeys that are overlapping with the aforementioned journey
     */
    private void fireOnJourneyOverlaps(final JourneyBookmark journey, final List<JourneyBookmark> overlappingJourneys) {
        if (Log.D) Log.d(TAG, "fireOnJourneyOverlaps()");
        for(BookmarksManagerListener listener : this.listeners) {
            listener.onJourneyOverlaps(journey, overlappingJourneys);
        }
        // The conflict broadcast is sent even when no listeners are registered.
        Intent intent = new Intent(this.context, JourneyBookmarkConflictReceiver.class);
        intent.putExtras(JourneyBookmarkConflictReceiver.newIntentExtras(journey, overlappingJourneys));
        this.context.sendBroadcast(intent);
    }

	/**
	 * Notify all listeners that a new preset for a journey search has been added to the manager.
	 * 
	 * @param position The position of the preset to add
	 */
	private void fireOnJourneySearchPresetAdded(int position) {
	    if (Log.V) Log.v(TAG, "fireOnJourneySearchPresetAdded()");
	    for (final BookmarksManagerListener listener : this.listeners) {
	        listener.onJourneySearchPresetAdded(position, this.journeySearchPresets.get(position));
	    }
	}
	
	/**
	 * Notify all listeners that a preset for a journey search has been removed from the manager.
	 * 
	 * @param position the position of the preset that has been removed
	 * @param journeySearchPreset the preset that has been removed
	 */
	private void fireOnJourneySearchPresetRemoved(int position, JourneySearchPreset journeySearchPreset) {
	    if (Log.V) Log.v(TAG, "fireOnJourneySearchPresetRemoved()");
	    for (final BookmarksManagerListener listener : this.listeners) {
	        listener.onJourneySearchPresetRemoved(position, journeySearchPreset);
	    }
	}
	
	
	/*
     * Stop point related methods
	 */
	
    /**
     * Retrieve an unmodifiable list of the current stop points.
     * 
     * @return an unmodifiable list of the current stop points
     */
    public List<UraStopInformationResponse> getStopPoints() {
        // A read-only view of the live list, not a copy; it shows later additions, moves and
        // removals.
        return Collections.unmodifiableList(stopPoints);
    }
    
    /**
	 * Check if a stop point has been added to the manager.
	 * 
	 * @param stopId The id of the stop point to check
	 * @return <code>true</code> if the stop point is part of the manager, <code>false</code> otherwise
	 */
	public boolean isStopPointBookmarked(String stopId) {
	    for(UraStopInformationResponse point: this.stopPoints) {
	        // A null stopId never matches, so the result is false.
	        if(point.getStopId().equals(stopId)) {
	            return true;
	        }
	    }
	    return false;
	}
    
    /**
     * Add a stop point to the manager.
     * 
     * @param stopPoint The stop point to add
     */
    public void addStopPoint(UraStopInformationResponse stopPoint) {
        // The stored index is the list size before appending, which is the position the new stop
        // point gets. Memory is changed and listeners are told only if the insert succeeds.
        if((BookmarksTableStopPoints.addStopPoint(db, stopPoint.getStopId(), this.stopPoints.size()))) {
            this.stopPoints.add(stopPoint);
            this.fireOnStopPointAdded(this.stopPoints.size() - 1);
        }
		// The widget's visible stops are updated whether or not the insert succeeded.
		BookmarkWidgetDataProvider widData = new BookmarkWidgetDataProvider(context);
		List<UraStopInformationResponse> selectedStopPoints = widData.getSelectedStopPoints();
		selectedStopPoints.add(stopPoint);
		WidgetHelper.editWidgetVisibleStops(this.context, selectedStopPoints);
    }

    /**
     * Move a stop point from one position to another. The stop points in between are shifted
     * by one position.
     * 
     * @param position The index of the stop point to move
     * @param newPosition The index to move the stop point to
     */
    public void moveStopPoint(int position, int newPosition) {
    	// Parks the moved row at -1 so that the shifts below never leave two rows with the same
    	// index. Moving 1 to 3 gives: 1 to -1, then 2 to 1 and 3 to 2, then -1 to 3.
    	BookmarksTableStopPoints.changeIndex(db, position, -1);
    	// Moving down pulls the rows in between up by one; moving up pushes them down by one,
    	// starting at newPosition.
    	if(position < newPosition) {
    		for(int i = position + 1; i <= newPosition; i++) {
    			BookmarksTableStopPoints.changeIndex(db, i, i - 1);
    		}
    	} else {
    		for(int i = newPosition; i < position; i++) {
    			BookmarksTableStopPoints.changeIndex(db, i, i + 1);
    		}
    	}
    	// The parked row takes its new index only after the shifts have freed it.
    	BookmarksTableStopPoints.changeIndex(db, -1, newPosition);
        // The in-memory list is reordered the same way, so list positions and table indexes stay
        // equal.
        UraStopInformationResponse tempStopPoint = this.stopPoints.remove(position);
        this.stopPoints.add(newPosition, tempStopPoint);
		BookmarkWidgetDataProvider widData = new BookmarkWidgetDataProvider(context);
		List<UraStopInformationResponse> selectedStopPoints = widData.getSelectedStopPoints();
		WidgetHelper.editWidgetVisibleStops(this.context, selectedStopPoints);
    }
	
	/**
	 * Removes a stop point from the manager.
	 * 
	 * @param stopId the stop point to remove
	 */
	public void removeStopPoint(final String stopId) {
	    // Stays -1 when no stop point has this id; removeStopPointAtIndex then does nothing, but
	    // the widget update below still runs.
	    int stopPointIndex = -1;
	    for (int i = 0; i < this.stopPoints.size(); i++) {
	        if (this.stopPoints.get(i).getStopId().equals(stopId)) {
	            stopPointIndex = i;
	            break;
	        }
	    }
		this.removeStopPointAtIndex(stopPointIndex);
		BookmarkWidgetDataProvider widData = new BookmarkWidgetDataProvider(context);
		List<UraStopInformationResponse> selectedStopPoints = widData.getSelectedStopPoints();
		WidgetHelper.editWidgetVisibleStops(this.context, selectedStopPoints);
	}
	
	/**
	 * Removes a stop point from the manager.
	 * 
	 * @param position the position of the stop point to remove
	 */
	public void removeStopPointAtIndex(final int position) {
        if(position != -1) {
            UraStopInformationResponse removedStopPoint = this.stopPoints.get(position);
            // Filter settings of the stop point are dropped before the row itself, even if the row
            // removal then fails.
            this.removeFilterSettingsForStopPoint(this.getStopPoints().get(position).getStopId());
            if(BookmarksTableStopPoints.removeStopPointAtIndex(db, position)) {
                // Runs before the in-memory removal, so size() is still the old size. With 5 stop
                // points and position 1, rows 2, 3 and 4 become 1, 2 and 3.
                for(int i = position + 1; i < this.stopPoints.size(); i++) {
                    BookmarksTableStopPoints.changeIndex(db, i, i - 1);
                }
                // Listeners are told only after both the table and the list are updated.
                this.stopPoints.remove(position);
                this.fireOnStopPointRemoved(position, removedStopPoint);
            }
        }
	}
	
	/*
	 * Journey related methods
	 */
	
    /**
     * Retrieve the current journeys.
     * 
     * @return the current journeys
     */
    public List<JourneyBookmark> getJourneys() {
        // The live list is returned, not a copy.
        return this.journeys;
    }
    
    /**
     * Check if a journey of handed over UUID was added to the manager.
     * 
     * @param alternativeUuid the UUID of the journey alternative to check.
     * @return <code>true</code> if a journey with the handed over UUID is known to the manager, <code>false</code> otherwise
     */
    public boolean isJourneyBookmarked(String alternativeUuid) {
        if (Log.V) Log.v(TAG, "isJourneyBookmarked() - alternativeUuid: " + alternativeUuid);
        for (JourneyBookmark journey : this.journeys) {
            // The given id is compared with the bookmark's own UUID.
            if (journey.getUuid().equals(alternativeUuid)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Retrieve the index of an existing journey bookmark for handed over ID. If no bookmark exists -1 is returned.
     * 
     * @param uuid the ID of the existing bookmark. 
     * @return The index in the array list of a bookmark or -1, if bookmark does not exist
     */
    public int getJourneyIndex(String uuid) {
        for (int i = 0; i < this.journeys.size(); i++) {
            if (journeys.get(i).getUuid().equals(uuid)) {
                return i;
            }
        }
        return -1;
    }
	
    /**
     * Add a journey as new bookmark. If a bookmark with the same UUID already exists a new bookmark will not be
     * created.
     * 
     * @param journey the journey to add
     */
    public void addJourney(JourneyWrapper journey) {
        if (Log.D) Log.d(TAG, "addJourney() - uuid: " + journey.getUuid() + ", startDescription: "
                + journey.getStartLocation().getDescription() + ", endDescription: " + journey.getEndLocation().getDescription()
                + ", startTime: " + journey.getStartTimeInUnixEpochMillis() + ", endTime: " + journey.getEndTimeInUnixEpochMillis());
        int position = -1;
        // A bookmark with the same UUID is searched first; if found, nothing is added or fired.
        for (int i = 0; i < this.journeys.size(); i++) {
            if (this.journeys.get(i).getUuid().equals(journey.getUuid())) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            JourneyBookmark bookmark = new JourneyBookmark(journey);
            // Appended at the end, so the stored index is the size before adding.
            BookmarksTableJourneys.addJourneyAtIndex(this.db, bookmark, this.journeys.size());
            this.journeys.add(bookmark);
            this.fireOnJourneyAdded(this.journeys.size() - 1);
            // The overlap check runs after listeners have seen the addition, and compares the new
            // bookmark with all others.
            testOverlapsForJourney(this.journeys.size() - 1);
        }
    }
    
    /**
     * Test journey with handed over index for overlaps with other bookmarks. Overlapping bookmarks are buffered in
     * a list of overlaps before sending results via {@link #fireOnJourneyOverlaps}. If the list te be send contains
     * no overlaps after testing completion the method returns without firing an update.
     * 
     * @param index the index of the journey to test for overlaps.
     */
    private void testOverlapsForJourney(int index) {
        if(Log.D) Log.d(TAG, "testOverlapsForJourney() - index: " + index);
        // Sized for the worst case, where every other bookmark overlaps.
        List<JourneyBookmark> overlaps = new ArrayList<JourneyBookmark>(this.journeys.size());
    	for (int j = 0; j < this.journeys.size(); j++) {
    		// Skips the journey being tested, which would otherwise always overlap itself.
    		if(j != index) {
	    		if(isOverlapping(this.journeys.get(j), this.journeys.get(index))) {
	    			overlaps.add(this.journeys.get(j));
	    		}
    		}
    	}
    	// No event and no broadcast are sent when nothing overlaps.
    	if(overlaps.size() > 0) {
    		this.fireOnJourneyOverlaps(this.journeys.get(index), overlaps);
    	}
    }
    
    /**
     * Test two journeys for overlaps.
     * 
     * @param bookmarkA one of the journeys to test for overlaps
     * @param bookmarkB one of the journeys to test for overlaps
     * @return <code>true</code> if bookmarkA and bookmarkB are overlapping, <code>false</code> otherwise
     */
    private boolean isOverlapping(JourneyBookmark bookmarkA, JourneyBookmark bookmarkB) {
        if(Log.V) Log.v(TAG, "isOverlapping()");
    	long aStart = bookmarkA.journey.getStartTimeInUnixEpochMillis();
    	long bStart = bookmarkB.journey.getStartTimeInUnixEpochMillis();
    	long aFinish = bookmarkA.journey.getEndTimeInUnixEpochMillis();
    	long bFinish = bookmarkB.journey.getEndTimeInUnixEpochMillis();
    	// Comparisons are strict, so journeys that only touch do not overlap: one ending at 11:00
    	// and another starting at 11:00 give false. The test gives the same answer for either
    	// argument order.
    	return ((aStart < bFinish && aFinish > bStart) || (bStart < aFinish && bFinish > aStart));
    }
    
    /**
     * Set new time data for a journey. If the the handed over journey UUID cannot be associated with an existing bookmark, this method
     * does nothing. New times for an existing bookmark invoke the update method on both database and user interface.
     * 
     * @param journey the journey containing new time data.
     */
    public void updateJourneyData(JourneyWrapper journey) {
        // An unknown UUID leaves everything unchanged.
        if (this.isJourneyBookmarked(journey.getUuid())) {
            int index = this.getJourneyIndex(journey.getUuid());
        	JourneyBookmark bookmark = this.journeys.get(index);
        	// The incoming journey is changed in place so that it keeps the start and end
        	// locations stored with the bookmark; only the other data is taken from the new
        	// journey.
        	journey.getJourney().setStartLocation(bookmark.journey.getStartLocation());
        	journey.getJourney().setEndLocation(bookmark.journey.getEndLocation());
        	bookmark.journey = journey;
        	// Written back at the same index, so the bookmark keeps its position.
        	BookmarksTableJourneys.updateJourneyAtIndex(this.db, index, bookmark);
        	this.fireOnJourneyTimeDataChanged(index, bookmark);
        }
    }
    
    /**
     * Move a journey from one position to another.
     * 
     * @param position The index of the journey to move
     * @param newPosition The index to move the journey to
     */
    public void moveJourney(int position, int newPosition) {
        if(Log.D) Log.d(TAG, "moveJourney() - from: " + position + ", to: " + newPosition);
    	// Same parking scheme as for stop points: -1 holds the moved row while the rows in between
    	// shift by one.
    	BookmarksTableJourneys.changeIndex(db, position, -1);
    	if(position < newPosition) {
    		for(int i = position + 1; i <= newPosition; i++) {
    			BookmarksTableJourneys.changeIndex(db, i, i - 1);
    		}
    	} else {
    		for(int i = newPosition; i < position; i++) {
    			BookmarksTableJourneys.changeIndex(db, i, i + 1);
    		}
    	}
    	// The in-memory list is reordered the same way; no listener is notified of the move.
    	BookmarksTableJourneys.changeIndex(db, -1, newPosition);
        JourneyBookmark tempBookmark = this.journeys.remove(position);
        this.journeys.add(newPosition, tempBookmark);
    }
    
    /**
     * Remove a journey from the manager.
     * 
     * @param index The index of the journey to remove.
     */
    public void removeJourneyAtIndex(int index) {
        if (Log.D) Log.d(TAG, "removeJourneyAtIndex() - index: " + index);
        // remove known journey alternatives from both cache and database
        this.removeJourneyAlternativesForJourney(this.journeys.get(index).getUuid());
    	// Only valid indexes reach the table; alternatives for the journey are already removed
    	// above.
    	if(index != -1 && index < this.journeys.size()) {
    		if(BookmarksTableJourneys.removeJourneyAtIndex(db, index)) {
    			// Runs before the in-memory removal, so the loop covers all rows after the removed
    			// one.
    			for(int i = index + 1; i < this.journeys.size(); i++) {
    				BookmarksTableJourneys.changeIndex(db, i, i - 1);
    			}
                this.fireOnJourneyRemoved(index, this.journeys.remove(index));
    		}
    	}
    }

    /**
     * Delete a journey bookmark based on the handed over UUID.
     * 
     * @param uuid The Uuid of the journey to delete
     */
    public void removeJourney(String uuid) {
        if (Log.D) Log.d(TAG, "removeJourney() " + uuid);
        int position = indexForJourney(uuid);
    	// indexForJourney gives -1 for an unknown UUID, which is filtered out here.
    	if(position >= 0 && position < this.journeys.size()) {
    		this.removeJourneyAtIndex(position);
    	}
    }
    
	/**
	 * Retrieve the index for a handed over journey.
	 * 
	 * @param journeyUuid the UUID of he journey to get the index for
     * @return The index of a journey with the handed over UUID or -1, if no journey UUID does not exist
	 */
	private int indexForJourney(final String journeyUuid) {
		if (Log.V) Log.v(TAG, "indexForJourney() - uuid: " + journeyUuid);
		for (int i = 0; i < this.journeys.size(); i++) {
			if (this.journeys.get(i).getUuid().equals(journeyUuid)) {
				return i;
			}
		}
		return -1;
	}
	
    /**
     * Replace journey with the handed over alternative journey. Known journey alternatives of the original journey
     * are reassigned to the new journey.
     * 
     * @param originalUuid the UUID of the bookmark to replace
     * @param alternative the journey to replace the bookmark with
     */
    public void replaceJourneyWithJourneyAlternative(String originalUuid, JourneyWrapper alternative) {
        if (Log.D) {
            Log.d(TAG, "replaceJourneyWithJourneyAlternative() - originalUuid: " + originalUuid + ", alternativeArgs.uuid: " + alternative.getUuid());
        }
        int originalIndex = indexForJourney(originalUuid);
        String newAlternativeUuid = alternative.getUuid();
        JourneyBookmark originalBookmark = this.journeys.get(originalIndex);
        JourneyBookmark replacementBookmark = new JourneyBookmark(alternative);
        // The replacement takes the original's position, so the order of the other bookmarks does
        // not change.
        this.journeys.remove(originalIndex);
        this.journeys.add(originalIndex, replacementBookmark);
        // Looked up after the replacement was put into the list, so the new UUID is found there.
        int index = this.getJourneyIndex(newAlternativeUuid);
        BookmarksTableJourneys.replaceJourneyWithJourneyAlternative(db, index, alternative);
        // move the known alternatives from the original UUID to the new UUID
        HashSet<String> oldAlternatives = this.journeyAlternatives.get(originalUuid);
        if (oldAlternatives != null) {
            this.journeyAlternatives.remove(originalUuid);
            this.journeyAlternatives.put(newAlternativeUuid, oldAlternatives);
        }
        BookmarksTableJourneyAlternatives.reassignJourneyAlternativesToNewJourney(db, originalUuid, newAlternativeUuid);
        // Listeners see a removal and then an addition at the same index.
        this.fireOnJourneyRemoved(originalIndex, originalBookmark);
        this.fireOnJourneyAdded(originalIndex);
    }
	
	/*
	 * Filter related methods
	 */
	
	/**
	 * Check if a stop point is saved as filtered.
	 * 
	 * @param stopId the id of the stop point to check
	 * @return the filter setting of the stop point
	 */
	public boolean isFiltered(final String stopId) {
	    // Read from the table on every call; the filtered state is not cached in memory.
	    return BookmarksTableStopPoints.isFiltered(this.db, stopId);
	}
	
    /**
     * Set the state of the filter setting for a given stop point.
     * 
     * @param filtered the filter state to use. <code>true</code> for a filtered stop point, <code>false</code> otherwise
     * @param stopId the id of the stop point to set the filter property for
     */
    public void setFiltered(final boolean filtered, final String stopId) {
        BookmarksTableStopPoints.setFiltered(this.db, filtered, stopId);
    }
	
	/**
	 * Add a collection of filter settings to the manager.
	 * 
	 * @param newFilters A collection of filter settings to add to the manager
	 */
	public void addFilters(final Collection<StopPointFilterSetting> newFilters){
		for (final StopPointFilterSetting setting : newFilters){
		    // Memory is updated only when the row was stored, so the map and table stay in step.
		    if(BookmarksTableStopPointFilterSettings.addFilterSetting(db, setting)) {
        		// A set for the stop id is created on first use; the HashSet holds equal settings
        		// only once.
        		if(!this.filterSettings.containsKey(setting.getStopId())) {
        			this.filterSettings.put(setting.getStopId(), new HashSet<StopPointFilterSetting>());
        		}
        		this.filterSettings.get(setting.getStopId()).add(setting);
		    }
		}
	}
	
	/**
	 * Retrieve the filters stored for a given stop point id.
	 * 
	 * @param stopId the stop point id to get the filtering parameters for
	 * @return a copy of the filters for a given stop point id, <code>null</code> if no filters were found for the
	 * given stop point id
	 */
	public HashSet<StopPointFilterSetting> getFiltersForStopPoint(String stopId) {
	    if (Log.V) Log.v(TAG, "getFiltersForStopPoint() - stopId: " + stopId);
	    // A copy is returned so callers cannot change the cached set; null when the stop point has
	    // no filters.
	    return (this.filterSettings.get(stopId) != null)? new HashSet<StopPointFilterSetting>(this.filterSettings.get(stopId)) : null;
	}
	
    /**
     * Remove all filters for a given stop point id.
     * 
     * @param stopId the stop point id to remove the filter settings for
     */
    public void removeFilterSettingsForStopPoint(String stopId) {
        // Clears the cache and then the table for this stop id; an unknown id changes nothing in
        // memory.
        this.filterSettings.remove(stopId);
        BookmarksTableStopPointFilterSettings.removeFilterSettingsForStopPoint(db, stopId);
    }
	
	
	/*
	 * Journey alternative related methods
	 */
    
    /**
     * Check if a journey alternative is known for a journey of handed over originalUuid.
     * 
     * @param originalJourneyUuid the UUID of the journey to check for known alternatives
     * @param alternativeUuid the UUID of the alternative to check for availability
     * @return <code>true</code> if the alternative is known for the handed over journey UUID, <code>false</code> otherwise
     */
    public boolean isJourneyAlternativeKnownForJourney(String originalJourneyUuid, String alternativeUuid) {
        // False when no alternatives are recorded for the journey at all.
        boolean retValue = (this.journeyAlternatives.containsKey(originalJourneyUuid))? this.journeyAlternatives.get(originalJourneyUuid).contains(alternativeUuid) : false;
        if (Log.V) Log.v(TAG, "isJourneyAlternativeKnownForJourney(" + originalJourneyUuid + ", " + alternativeUuid +"): " + retValue);
        return retValue;
    }
    
	/**
	 * Add a single journey alternative to remember for a given journey.
	 * 
	 * @param alternative the journey alternative to add
	 */
	public void addJourneyAlternative(final JourneyAlternativeArgs alternative){
	    if (Log.V) Log.v(TAG, "addJourneyAlternative() - alternative: " + alternative);
	    // Memory is updated only when the row was stored.
	    if(BookmarksTableJourneyAlternatives.addJourneyAlternative(db, alternative)) {
    		if(!this.journeyAlternatives.containsKey(alternative.originalUuid)) {
    			this.journeyAlternatives.put(alternative.originalUuid, new HashSet<String>());
    		}
    		this.journeyAlternatives.get(alternative.originalUuid).add(alternative.alternativeUuid);
	    }
	}
	
	/**
	 * Add a collection of journey alternatives to the manager.
	 * 
	 * @param alternatives A collection of journey alternatives to add to the manager
	 */
	public void addJourneyAlternatives(final Collection<JourneyAlternativeArgs> alternatives){
	    if (Log.V) Log.v(TAG, "addJourneyAlternatives() - alternatives.size(): " + alternatives.size());
		// Added one by one; an entry whose insert fails is skipped and the rest still go on.
		for (final JourneyAlternativeArgs alternative : alternatives){
			this.addJourneyAlternative(alternative);
		}
	}
	
	/**
	 * Retrieve the journey alternative UUIDs known for a given journey UUID.
	 * 
	 * @param originalUuid the UUID of the journey to get the alternatives for
	 * @return a copy of the alternative UUIDs for the given journey UUID, <code>null</code> if no alternatives
	 * are known for it
	 */
	public HashSet<String> getJourneyAlternativesForJourney(String originalUuid) {
        if (Log.V) Log.v(TAG, "getJourneyAlternativesForJourney() - originalUuid: " + originalUuid);
	    // A copy is returned so callers cannot change the cached set; null when nothing is known.
	    return (this.journeyAlternatives.get(originalUuid) != null)? new HashSet<String>(this.journeyAlternatives.get(originalUuid)) : null;
	}
	
    /**
     * Remove all journey alternatives for a given journey UUID both from database and HashMap.
     * 
     * @param journeyUuid the UUID of the journey to remove the alternatives for.
     */
    public void removeJourneyAlternativesForJourney(String journeyUuid) {
        if (Log.V) Log.v(TAG, "removeJourneyAlternativesForJourney() - journeyUuid: " + journeyUuid);
        this.journeyAlternatives.remove(journeyUuid);
        BookmarksTableJourneyAlternatives.removeJourneyAlternativesForJourney(db, journeyUuid);
    }
	
	
	/*
	 * Journey search preset related methods
	 */

	/**
	 * Retrieve the list of the journey search presets.
	 * 
	 * @return the list of the journey search presets
	 */
	public List<JourneySearchPreset> getJourneySearchPresets() {
		// The live list is returned, not a copy.
		return this.journeySearchPresets;
	}

	/**
	 * Add a new preset to the manager.
	 * 
	 * @param preset The preset to add to the manager.
	 * @return <code>true</code> if the preset was stored, <code>false</code> otherwise
	 */
	public boolean addJourneySearchPreset(JourneySearchPreset preset) {
	    if (Log.D) Log.d(TAG, "addJourneySearchPreset()");
	    boolean retValue = false;
	    // Appended at the end with the list size as index; the list and listeners change only if
	    // the insert succeeds.
	    if(BookmarksTableJourneySearchPresets.addPresetAtIndex(this.db, preset, this.journeySearchPresets.size())) {
            this.journeySearchPresets.add(preset);
            this.fireOnJourneySearchPresetAdded(this.journeySearchPresets.size() - 1);
            retValue = true;
	    } else if (Log.E) Log.e(TAG, "addJourneySearchPreset() - DB transaction failed.");
        return retValue;
	}

    /**
     * Move a journey search preset from one position to another.
     * 
     * @param position The index of the journey search presets to move
     * @param newPosition The index to move the journey search presets to
     */
    public void moveJourneySearchPreset(int position, int newPosition) {
        if(Log.D) Log.d(TAG, "moveJourneySearchPreset() - from: " + position + ", to: " + newPosition);
        // Same parking scheme: -1 holds the moved row while the rows in between shift by one, then
        // it takes newPosition.
        BookmarksTableJourneySearchPresets.changeIndex(this.db, position, -1);
        if(position < newPosition) {
            for(int i = position + 1; i <= newPosition; i++) {
                BookmarksTableJourneySearchPresets.changeIndex(this.db, i, i - 1);
            }
        } else {
            for(int i = newPosition; i < position; i++) {
                BookmarksTableJourneySearchPresets.changeIndex(this.db, i, i + 1);
            }
        }
        BookmarksTableJourneySearchPresets.changeIndex(this.db, -1, newPosition);
        // No listener is notified of the move.
        JourneySearchPreset tempPreset = this.journeySearchPresets.remove(position);
        this.journeySearchPresets.add(newPosition, tempPreset);
    }

	/**
	 * Removes a journey search preset from the manager.
	 * 
	 * @param position the position of the journey search preset to remove
	 */
	public void removeJourneySearchPresetAtIndex(final int position) {
        if(Log.D) Log.d(TAG, "removeJourneySearchPresetAtIndex() - index: " + position);
	    // -1 comes from removeJourneySearchPreset when the preset is not in the list and means
	    // nothing is removed.
	    if(position != -1) {
	        if(BookmarksTableJourneySearchPresets.removePresetAtIndex(db, position)) {
	            // Runs before the in-memory removal, so size() still counts the removed preset.
	            for(int i = position + 1; i < this.journeySearchPresets.size(); i++) {
	            	BookmarksTableJourneySearchPresets.changeIndex(this.db, i, i - 1);
	            }
	            JourneySearchPreset preset = this.journeySearchPresets.remove(position);
	            this.fireOnJourneySearchPresetRemoved(position, preset);
	        }
	    }
	}
	
	/**
	 * Removes a journey search preset from the manager.
	 * 
	 * @param preset the journey search preset to remove
	 */
	public void removeJourneySearchPreset(final JourneySearchPreset preset) {
	    if(Log.D) Log.d(TAG, "removeJourneySearchPreset()");
	    // Finds the preset with equals; the first match is removed.
	    this.removeJourneySearchPresetAtIndex(this.journeySearchPresets.indexOf(preset));
	}

	/**
	 * Check if there is a preset for the given start and destination location 
	 * in the saved journey search presets.
	 * 
	 * @param start the start location of the journey search preset to test for
	 * @param destination the destination of the journey search preset to test for
	 * @return The matching preset if found, <code>null</code> otherwise.
	 */
	public JourneySearchPreset getJourneySearchPreset(final Location start,
			final Location destination) {
	     if(Log.V) Log.v(TAG, "getJourneySearchPreset()");
		for(JourneySearchPreset preset: this.journeySearchPresets) {
		    // A null location matches only a null location; otherwise equals decides.
		    boolean startEquals = (preset.getStart() == null && start == null || preset.getStart() != null && preset.getStart().equals(start))? true : false;
		    boolean destinationEquals = (preset.getDestination() == null && destination == null || preset.getDestination() != null && preset.getDestination().equals(destination))? true : false;
		    // The first preset that matches both locations is returned, even if later ones also
		    // match.
		    if(startEquals && destinationEquals){
	            return preset;
	        }
		}
		return null;
	}

}

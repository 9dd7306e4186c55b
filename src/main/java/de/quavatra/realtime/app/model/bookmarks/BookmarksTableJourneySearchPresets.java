/*
 * Keeps journey search presets, which are pairs of start and destination locations, in an SQLite
 * table. Each row holds a text order index and two reference ids into the table managed by
 * BookmarksTableJourneySearchPresetLocations. Adding a preset writes both locations there first
 * and then the preset row; removing one looks the row up by index, deletes its two locations, then
 * deletes the row. Reading resolves the reference ids back into Location objects, with -1 marking
 * an absent side. Upgrades from versions 3 to 6 rebuild the presets from legacy per-type location
 * tables.
 */
package de.quavatra.realtime.app.model.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.Position;
import de.quavatra.realtime.app.ura.response.data.Stop;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class implementing the journey search presets bookmarks for the database.
 * 
 */
class BookmarksTableJourneySearchPresets {

	static final private String TAG = BookmarksTableJourneySearchPresets.class.getName();

	static final private String TABLE_NAME = "journey_search_presets";
	static final private String ID_COLUMN_NAME = "_id";
	/**
	 * Declared TEXT in the schema although callers pass int indices, which is why getAllPresets
	 * casts it back to an integer for sorting.
	 */
	static final private String INDEX_COLUMN_NAME = "idx";
	static final private String START_REF_ID_NAME = "start_ref_id";
	static final private String DESTINATION_REF_ID_NAME = "destination_ref_id";

	static final private String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
			" (" +
			ID_COLUMN_NAME + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
			INDEX_COLUMN_NAME + " TEXT, " +
			START_REF_ID_NAME + " INTEGER, " +
			DESTINATION_REF_ID_NAME + " INTEGER" +
			");";
	static final private String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Projection shared by getPresetAtIndex and getAllPresets; the two index constants below point
	 * at positions in this array.
	 */
	static final private String[] FULL_RECORD_KEYS =
			new String[]{INDEX_COLUMN_NAME, START_REF_ID_NAME, DESTINATION_REF_ID_NAME};

	/**
	 * Must match the position of START_REF_ID_NAME in FULL_RECORD_KEYS, as the next constant must
	 * for the destination column; reordering the array without them breaks
	 * createPresetFromFullRecordCursor.
	 */
	static final private int FULL_RECORD_START_REF_ID_INDEX = 1;
	static final private int FULL_RECORD_DESTINATION_REF_ID_INDEX = 2;

	/**
	 * Called on creation of database.
	 *
	 * @param db
	 */
	public static void onCreate(SQLiteDatabase db) {
		if (Log.I) {
			Log.i(TAG, "onCreate()");
		}
		db.execSQL(CREATE_TABLE);
		// Preset rows only hold reference ids, so the locations table they point into is created
		// together with this one.
		BookmarksTableJourneySearchPresetLocations.onCreate(db);
	}

	/**
	 * Called on upgrade of database.
	 *
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Log.I) {
			Log.i(TAG, "onUpgrade() - oldVersion: " + oldVersion + ", newVersion:" + newVersion);
		}
		// Below 3 this table and the locations table are created. Versions 3 to 6 are migrated,
		// and 7 and above are left as they are.
		if (oldVersion < 3) {
			if (Log.I) {
				Log.i(TAG, "onUpgrade() - deprecated database format found, upgrading with new table");
			}
			// Create the new table structure.
			db.execSQL(CREATE_TABLE);
			// Versions below 3 get both tables created fresh; no earlier preset data is carried
			// over on this path.
			BookmarksTableJourneySearchPresetLocations.onCreate(db);
		} else if (oldVersion <= 6) {
			BookmarksTableJourneySearchPresetLocations.onUpgrade(db, oldVersion, newVersion);
			updateDatabase(db);
		} else {
			if (Log.I) {
				Log.i(TAG, "onUpgrade() - existing DB found. No changes necessary");
			}
		}
	}

	private static void updateDatabase(SQLiteDatabase db) {
		if (Log.D) {
			Log.d(TAG, "updateDatabase");
		}
		// Uses select * with positional reads below, so the legacy layout is taken to be: column 2
		// start type, 3 start ref id, 4 destination type, 5 destination ref id.
		Cursor cursor = db.rawQuery("select * from journey_search_presets", null);
		CopyOnWriteArrayList<JourneySearchPreset> journeySearchPresets =
				new CopyOnWriteArrayList<JourneySearchPreset>();
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int startRefId = cursor.getInt(3);
					int destinationRefId = cursor.getInt(5);

					// Type code 0 reads from the legacy stops table, 1 from stop points and 2 from
					// positions; any other code leaves that side null, and the row is dropped
					// below.
					int startType = cursor.getInt(2);
					int destinationType = cursor.getInt(4);
					Location start = null;
					Location destination = null;
					switch (startType) {
						case 0:
							Log.d(TAG, "found start stop");
							start = getStop(db, startRefId);
							break;
						case 1:
							Log.d(TAG, "found start stop point");
							start = getStopPoint(db, startRefId);
							break;
						case 2:
							Log.d(TAG, "found start position");
							start = getPosition(db, startRefId);
							break;
					}
					switch (destinationType) {
						case 0:
							Log.d(TAG, "found end stop");
							destination = getStop(db, destinationRefId);
							break;
						case 1:
							Log.d(TAG, "found end stop point");
							destination = getStopPoint(db, destinationRefId);
							break;
						case 2:
							Log.d(TAG, "found end position");
							destination = getPosition(db, destinationRefId);
							break;
					}

					// skip journeys with deprecated locations
					if (start != null && destination != null) {
						// Only presets where both sides resolved are kept; their position in this
						// list becomes their new index.
						JourneySearchPreset journeySearchPreset = new JourneySearchPreset();
						journeySearchPreset.setStart(start);
						journeySearchPreset.setDestination(destination);
						journeySearchPresets.add(journeySearchPreset);
					}

					cursor.moveToNext();
				}
			}
		} finally {
			try {
				cursor.close();
			} catch (Exception ignore) {
			}
		}

		// drop obsolete tables
		db.execSQL("DROP TABLE IF EXISTS journey_search_preset_stops");
		// The legacy location tables are dropped only after the loop above has read from them,
		// since getStop, getStopPoint and getPosition query these tables.
		db.execSQL("DROP TABLE IF EXISTS journey_search_preset_stop_points");
		db.execSQL("DROP TABLE IF EXISTS journey_search_preset_positions");
		// drop the old table and create a new one
		db.execSQL(DROP_TABLE);
		// Recreating the table discards the old rows and their index values; migrated presets get
		// fresh indices 0, 1, 2 and so on, in the order the cursor returned them.
		db.execSQL(CREATE_TABLE);
		// re-add all (valid) journeys to the new tables
		for (int i = 0; i < journeySearchPresets.size(); i++) {
			// Each call stores both locations in the locations table and then a new preset row; a
			// false result is not checked here, so that index stays unused.
			JourneySearchPreset journeySearchPreset = journeySearchPresets.get(i);
			addPresetAtIndex(db, journeySearchPreset, i);
		}
	}

	/**
	 * Reads latitude and longitude for the given row id from the legacy positions table;
	 * getStopPoint and getStop below follow the same pattern with their id and name columns.
	 */
	private static Location getPosition(SQLiteDatabase db, int endIdPos) {
		Position position = new Position();
		Cursor cursor = db
				.query("journey_search_preset_positions",
						new String[] {
								"latitude",
								"longitude"
						}, "_id" + " = " + endIdPos,
						null, null, null, null);
		try {
			cursor.moveToFirst();
			position.setLatitude(cursor.getDouble(0));
			position.setLongitude(cursor.getDouble(1));
		} finally {
			cursor.close();
		}
		return position;
	}

	private static Location getStopPoint(SQLiteDatabase db, int startRefId) {
		StopPoint stopPoint = new StopPoint();
		Cursor cursor = db
				.query("journey_search_preset_stop_points",
						new String[] {
								"stop_point_id",
								"stop_point_name"
						}, "_id" + " = " + startRefId,
						null, null, null, null);
		try {
			cursor.moveToFirst();
			stopPoint.setStopPointName(cursor.getString(1));
			stopPoint.setStopPointId(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return stopPoint;
	}

	private static Location getStop(SQLiteDatabase db, int startIdPos) {
		Stop stop = new Stop();
		Cursor cursor = db
				.query("journey_search_preset_stops",
						new String[] {
								"stop_id",
								"stop_name"
						}, "_id" + " = " + startIdPos,
						null, null, null, null);
		try {
			cursor.moveToFirst();
			stop.setName(cursor.getString(1));
			stop.setStopId(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return stop;
	}


	/**
	 * Adds a journey search preset for the given journey search preset at the given index in the database.
	 *
	 * @param db     the database
	 * @param preset the journey search preset
	 * @param idx    the index
	 * @return <code>true</code> on success, otherwise <code>false</code>
	 */
	public static boolean addPresetAtIndex(SQLiteDatabase db, JourneySearchPreset preset, int idx) {
		if (Log.D) {
			Log.d(TAG, "addPresetAtIndex() - index: " + idx);
		}
		// -1 marks a missing side; createPresetFromFullRecordCursor skips the location lookup for
		// it.
		long startRefId = -1;
		long destinationRefId = -1;

		if (preset.getStart() != null) {
			startRefId = addLocation(db, preset.getStart());
			if (startRefId == -1) {
				return false;
			}
		}
		if (preset.getDestination() != null) {
			destinationRefId = addLocation(db, preset.getDestination());
			if (destinationRefId == -1) {
				// Removes the start location already written, so a preset that cannot be stored
				// does not leave it behind in the locations table.
				removeLocation(db, startRefId);
				return false;
			}
		}
		ContentValues cv = new ContentValues(3);
		cv.put(INDEX_COLUMN_NAME, idx);
		cv.put(START_REF_ID_NAME, startRefId);
		cv.put(DESTINATION_REF_ID_NAME, destinationRefId);

		boolean successful = false;
		db.beginTransaction();
		try {
			// insert reports failure by returning -1 rather than throwing, so a failed insert
			// still reaches setTransactionSuccessful, with successful left false.
			if (db.insert(TABLE_NAME, null, cv) != -1) {
				successful = true;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.E) {
				Log.e(TAG, "addPresetAtIndex() - could not insert data in SQLite DB.", e);
			}
		} finally {
			db.endTransaction();
		}
		// The generated location ids are stored on the preset only after the row is committed; on
		// failure, both location rows written above are deleted again.
		if (successful) {
			Log.i(TAG, "addPresetAtIndex() - Writing to DB successful.");
			preset.setStartRefId(startRefId);
			preset.setDestinationRefId(destinationRefId);
		} else {
			Log.e(TAG, "addPresetAtIndex() - Writing to DB failed.");
			removeLocation(db, startRefId);
			removeLocation(db, destinationRefId);
		}
		return successful;
	}

	/**
	 * Delegates to the locations table; its -1 result on failure is what addPresetAtIndex checks.
	 */
	private static long addLocation(SQLiteDatabase db, Location location) {
		if (Log.V) {
			Log.v(TAG, "addLocation()");
		}
		return BookmarksTableJourneySearchPresetLocations.addLocation(db, location);
	}

	/**
	 * Removes the journey search preset at the given index from the database.
	 *
	 * @param db  the database
	 * @param idx the index
	 * @return <code>true</code> on success, otherwise <code>false</code>
	 */
	public static boolean removePresetAtIndex(SQLiteDatabase db, int idx) {
		if (Log.D) {
			Log.d(TAG, "removePresetAtIndex() - index: " + idx);
		}
		boolean journeyAtIndexRemoved = false;
		boolean presetRemoved = false;
		// The row is loaded first because the location ids to delete are stored only in it; if no
		// row has this index, nothing is deleted and false is returned.
		JourneySearchPreset preset = getPresetAtIndex(db, idx);
		if (preset != null) {
			//Remove start and destination.
			long startRefId = preset.getStartRefId();
			long destinationRefId = preset.getDestinationRefId();
			// Because of &&, the destination location is removed only when removing the start
			// reported true.
			journeyAtIndexRemoved = removeLocation(db, startRefId) && removeLocation(db, destinationRefId);
			//Remove the preset at given index.
			db.beginTransaction();
			try {
				// Deletes every row with a matching index; the transaction is committed only when
				// at least one row matched.
				if (db.delete(TABLE_NAME, INDEX_COLUMN_NAME + " = " + idx, null) != 0) {
					presetRemoved = true;
				}
				if (presetRemoved) {
					db.setTransactionSuccessful();
				}
			} catch (Exception e) {
				if (Log.E) {
					Log.e(TAG, "removePresetAtIndex() - could not remove data from SQLite DB.", e);
				}
			} finally {
				db.endTransaction();
			}
		}
		//TODO handle the case that the deletion of the locations was not successful but the deletion of the
		//preset was.
		return journeyAtIndexRemoved && presetRemoved;
	}

	private static JourneySearchPreset getPresetAtIndex(SQLiteDatabase db, int idx) {
		if (Log.V) {
			Log.v(TAG, "getPresetAtIndex()");
		}
		// Returns null when no row has this index; if several rows match, only the first is turned
		// into a preset.
		Cursor cursor = db.query(TABLE_NAME, FULL_RECORD_KEYS, INDEX_COLUMN_NAME + "=" + idx,
				null, null, null, INDEX_COLUMN_NAME + " ASC");
		JourneySearchPreset journeySearchPreset = null;
		try {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				journeySearchPreset = createPresetFromFullRecordCursor(db, cursor);
			}
		} finally {
			cursor.close();
		}
		return journeySearchPreset;
	}

	private static JourneySearchPreset createPresetFromFullRecordCursor(SQLiteDatabase db,
			Cursor fullRecordCursor) {
		if (Log.V) {
			Log.v(TAG, "createPresetFromFullRecordCursor()");
		}
		JourneySearchPreset preset = new JourneySearchPreset();
		// Column 0 holds the index, which is not copied onto the preset; only the two reference
		// ids are read.
		long startRefId = fullRecordCursor.getInt(FULL_RECORD_START_REF_ID_INDEX);
		long destinationRefId = fullRecordCursor.getInt(FULL_RECORD_DESTINATION_REF_ID_INDEX);

		// A side stored as -1 stays null on the preset, but -1 is still set as its ref id, and
		// removePresetAtIndex passes that value on to removeLocation.
		if (startRefId != -1) {
			preset.setStart(getLocation(db, startRefId));
		}
		if (destinationRefId != -1) {
			preset.setDestination(getLocation(db, destinationRefId));
		}
		preset.setStartRefId(startRefId);
		preset.setDestinationRefId(destinationRefId);

		return preset;
	}

	private static boolean removeLocation(SQLiteDatabase db, long locationId) {
		if (Log.V) {
			Log.v(TAG, "removeLocation()");
		}
		return BookmarksTableJourneySearchPresetLocations.removeLocation(db, locationId);
	}

	/**
	 * Returns all available journey search preset bookmarks from the data base.
	 *
	 * @param db the db
	 * @return a list of journeys
	 */
	public static CopyOnWriteArrayList<JourneySearchPreset> getAllPresets(SQLiteDatabase db) {
		if (Log.D) {
			Log.d(TAG, "getAllJourneySearchPresetBookmarks()");
		}
		// The cast is needed because idx is a TEXT column: compared as text, "10" sorts before
		// "2", while the integer cast puts 2 first.
		String orderBy = "CAST (" + INDEX_COLUMN_NAME + " AS INTEGER) ASC";
		Cursor cursor = db.query(TABLE_NAME, FULL_RECORD_KEYS, null, null, null, null, orderBy);
		List<JourneySearchPreset> searchPresets = new ArrayList<JourneySearchPreset>(cursor.getCount());
		try {
			// On an empty table, moveToFirst fails and isAfterLast is already true, so an empty
			// list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				searchPresets.add(createPresetFromFullRecordCursor(db, cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		// The result is a separate CopyOnWriteArrayList; changes to it are not written back to the
		// database.
		return new CopyOnWriteArrayList<JourneySearchPreset>(searchPresets);
	}

	/**
	 * Resolves one reference id through BookmarksTableJourneySearchPresetLocations for each side
	 * that is not -1.
	 */
	private static Location getLocation(SQLiteDatabase db, long refId) {
		if (Log.V) {
			Log.v(TAG, "getLocation()");
		}
		return BookmarksTableJourneySearchPresetLocations.getLocationWithId(db, refId);
	}

	/**
	 * Changes the index of the journey search preset at index <code>fromIndex</code> to index <code>toIndex</code>
	 * and by this moves this search preset object in the order of journey search presets.
	 *
	 * @param db        the database
	 * @param fromIndex the old index
	 * @param toIndex   the new index
	 */
	public static void changeIndex(SQLiteDatabase db, int fromIndex, int toIndex) {
		if (Log.D) {
			Log.d(TAG, "changeIndex() - fromIndex: " + fromIndex + ", toIndex: " + toIndex);
		}
		ContentValues cv = new ContentValues();
		cv.put(INDEX_COLUMN_NAME, toIndex);
		// Only rows holding fromIndex are rewritten and no other index is shifted, so moving 3 to
		// 1 while a row already has index 1 leaves two rows with index 1.
		db.update(TABLE_NAME, cv, INDEX_COLUMN_NAME + "=" + fromIndex, null);
	}
}

package de.quavatra.realtime.app.model.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.quavatra.realtime.app.ura.response.Ura3GsonResponseParser;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.Log;

/**
 * Each journey-search preset location is stored as one JSON text row. The row's _id, returned by
 * addLocation, is the handle used to read or remove it.
 */
public class BookmarksTableJourneySearchPresetLocations {

	private static final String TAG = BookmarksTableJourneySearchPresetLocations.class.getName();

	private static final String TABLE_NAME = "journey_search_preset_locations";

	private static final String ID_COLUMN_NAME = "_id";
	private static final String POSITION_JSON_NAME = "json";

	private static final String[] FULL_RECORD_KEYS = { POSITION_JSON_NAME };
	/**
	 * This is an index into FULL_RECORD_KEYS, not into the table's columns.
	 */
	private static final int FULL_RECORD_LOCATION_JSON_COLUMN_INDEX = 0;

	private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID_COLUMN_NAME + " INTEGER PRIMARY KEY ASC AUTOINCREMENT" + ", " + POSITION_JSON_NAME + " TEXT);";

	public static void onCreate(SQLiteDatabase db) {
		if (Log.I)
			Log.i(TAG, "onCreate()");
		db.execSQL(CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Log.I)
			Log.i(TAG, "onUpgrade() - oldVersion: " + oldVersion + ", newVersion:" + newVersion);

		// A database at version 7 or older must not hold this table yet, since CREATE TABLE has no
		// IF NOT EXISTS. Later targets drop and recreate it, losing stored locations.
		if (oldVersion <= 7) {
			if (Log.I)
				Log.i(TAG, "onUpgrade() - deprecated database format found, upgrading with new table");
			db.execSQL(CREATE_TABLE);
		} else if (newVersion <= 7) {
			if (Log.I)
				Log.i(TAG, "onUpgrade() - existing DB found. No changes necessary");
		} else {
			db.execSQL(DROP_TABLE);
			db.execSQL(CREATE_TABLE);
		}
	}

	/**
	 * Saves a location to the database and returns the ID of the entry, or -1 if it could not be inserted.
	 */
	public static long addLocation(SQLiteDatabase mDb, Location location) {
		if (Log.V)
			Log.v(TAG, "addPosition()");

		// Convert the data to JSON for storage
		String json = locationToJson(location);

		// Write the data to the database
		ContentValues initialValues = new ContentValues(1);
		initialValues.put(POSITION_JSON_NAME, json);
		mDb.beginTransaction();

		long id = -1;
		try {
			// An id of -1 returns before setTransactionSuccessful, so endTransaction rolls back.
			// An exception also returns -1.
			id = mDb.insert(TABLE_NAME, null, initialValues);
			if (id == -1) {
				return id;
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.E)
				Log.e(TAG, "addLocation() - could not insert data in SQLite DB.", e);
		} finally {
			mDb.endTransaction();
		}

		return id;
	}

	/**
	 * 
	 * @param mDb
	 * @param locationDbId
	 * @return Returns true if the location was removed, false otherwise
	 */
	public static boolean removeLocation(SQLiteDatabase mDb, long locationDbId) {
		if (Log.V)
			Log.v(TAG, "removeLocation() - locationDbId: " + locationDbId);

		mDb.beginTransaction();
		boolean wasSuccessful = false;
		try {
			// Deleting zero rows, such as for an unknown id, returns false.
			wasSuccessful = (mDb.delete(TABLE_NAME, ID_COLUMN_NAME + " = " + locationDbId, null) != 0);
			if (!wasSuccessful) {
				return wasSuccessful;
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.E)
				Log.e(TAG, "removeLocation() - could not remove data from SQLite DB.", e);
		} finally {
			mDb.endTransaction();
		}

		return wasSuccessful;
	}

	public static Location getLocationWithId(SQLiteDatabase mDb, long locationDbId) {
		if (Log.V)
			Log.v(TAG, "getLocationWithId() - locationDbId: " + locationDbId);

		// Search in DB
		Cursor c = mDb.query(TABLE_NAME, FULL_RECORD_KEYS, ID_COLUMN_NAME + " = " + locationDbId, null, null, null, null);

		// Get values to return; an unknown id yields null, as an unset location does
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return jsonToLocation(c.getString(FULL_RECORD_LOCATION_JSON_COLUMN_INDEX));
		} finally {
			c.close();
		}
	}

	private static String locationToJson(Location location) {
		if (Log.V)
			Log.v(TAG, "locationToJson()");

		// Convert the data to JSON for storage
		return new Ura3GsonResponseParser().writeLocationData(location);
	}

	private static Location jsonToLocation(String locationJsonString) {
		if (Log.V)
			Log.v(TAG, "jsonToLocation()");

		// Convert the data back to a java object
		Ura3GsonResponseParser serializer = new Ura3GsonResponseParser();
		// The parser's result is cast, so it must rebuild a Location from text written by
		// writeLocationData.
		return (Location) serializer.parseData(locationJsonString);
	}

}

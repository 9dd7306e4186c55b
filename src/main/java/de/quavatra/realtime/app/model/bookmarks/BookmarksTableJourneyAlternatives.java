package de.quavatra.realtime.app.model.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.quavatra.realtime.app.model.JourneyAlternativeArgs;
import de.quavatra.realtime.app.util.Log;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class handles SQLite table creation, upgrade and data manipulation for the table which contains mappings between alternative journeys and their original journey to be searched.
 * 
 */
class BookmarksTableJourneyAlternatives {

	private static final String TAG = BookmarksTableJourneyAlternatives.class.getName();

	private static final String TABLE_NAME = "journey_alternatives";

	private static final String ID_COLUMN_NAME = "_id";
	private static final String ORIGINAL_UUID_COLUMN_NAME = "original_uuid";
	private static final String ALTERNATIVE_UUID_COLUMN_NAME = "alternative_uuid";

	/**
	 * The order matters: getAllJourneyAlternatives reads column 0 as the original uuid and column
	 * 1 as the alternative uuid.
	 */
	private static final String[] FULL_RECORD_KEYS = { ORIGINAL_UUID_COLUMN_NAME, ALTERNATIVE_UUID_COLUMN_NAME };

	private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	/**
	 * There is no uniqueness constraint, so the same original/alternative pair can be stored
	 * twice. Reading merges such duplicates into a set.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID_COLUMN_NAME + " INTEGER PRIMARY KEY ASC AUTOINCREMENT" + ", " + ORIGINAL_UUID_COLUMN_NAME
			+ " TEXT, " + ALTERNATIVE_UUID_COLUMN_NAME + " TEXT);";

	// Handles SQLite table creation
	public static void onCreate(SQLiteDatabase db) {
		if (Log.I)
			Log.i(TAG, "onCreate()");
		db.execSQL(CREATE_TABLE);
	}

	// Handles SQLite table upgrades
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Log.I)
			Log.i(TAG, "onUpgrade()");
		// A database at version 1 or older has no such table yet, so it is created. Upgrades to
		// version 5 or lower keep the table. Any later target drops and recreates it, losing all
		// stored links (3 to 5 keeps them, 3 to 6 loses them).
		if (oldVersion <= 1) {
			if (Log.I)
				Log.i(TAG, "onUpgrade() -  Existing DB found. Creating a new table for journeys.");
			onCreate(db);
		} else if (newVersion <= 5) {
			if (Log.I)
				Log.i(TAG, "onUpgrade() -  No changes required.");
		} else {
			db.execSQL(DROP_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Saves the linking information between a journey and its alternative journey to the database.
	 * 
	 * @param mDb
	 *            SQLiteDatabase object
	 * @param alternative
	 *            A JourneyAlternativeArgument to be saved
	 * @return Returns true if the journey was added successfully, false otherwise
	 */
	public static boolean addJourneyAlternative(SQLiteDatabase mDb, JourneyAlternativeArgs alternative) {
		if (Log.V)
			Log.v(TAG, "addJourneyAlternative() - alternative: " + alternative);

		// Write the data to the database
		ContentValues initialValues = new ContentValues(2);
		initialValues.put(ORIGINAL_UUID_COLUMN_NAME, alternative.originalUuid);
		initialValues.put(ALTERNATIVE_UUID_COLUMN_NAME, alternative.alternativeUuid);
		mDb.beginTransaction();
		boolean wasSuccessful = false;
		try {

			// insert returns -1 on failure. Returning before setTransactionSuccessful lets the
			// finally block's endTransaction roll back. An exception also leaves the result false.
			wasSuccessful = (mDb.insert(TABLE_NAME, null, initialValues) != -1);
			if (!wasSuccessful) {
				return wasSuccessful;
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.E)
				Log.e(TAG, "addJourneyAlternative() - could not insert data in SQLite DB.", e);
		} finally {
			mDb.endTransaction();
		}
		return wasSuccessful;
	}

	/**
	 * Removes the given journey's linking information for alternative journeys from the DB.
	 * 
	 * @param mDb
	 *            SQLiteDatabase object
	 * @param originalUuid
	 *            The uuid of the journey the alternativeUuid is linked to
	 * @return Returns true if the linking information was removed, false otherwise
	 */
	public static boolean removeJourneyAlternativesForJourney(SQLiteDatabase mDb, String originalUuid) {
		if (Log.V)
			Log.v(TAG, "removeJourneyAlternativesForJourney() - originalUuid: " + originalUuid);

		mDb.beginTransaction();
		boolean wasSuccessful = false;
		try {
			// Deleting zero rows counts as failure, so a journey with no alternatives reports
			// false. String.valueOf turns a null uuid into the text "null".
			wasSuccessful = (mDb.delete(TABLE_NAME, ORIGINAL_UUID_COLUMN_NAME + "=?", new String[] { String.valueOf(originalUuid) }) != 0);
			if (!wasSuccessful) {
				return wasSuccessful;
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.E)
				Log.e(TAG, "removeJourneyAlternativesForJourney() - could not remove data from SQLite DB.", e);
		} finally {
			mDb.endTransaction();
		}
		return wasSuccessful;
	}

	/**
	 * 
	 * This method fetches all alternative journeys from the database.
	 * 
	 * @param mDb
	 *            SQLiteDatabase object
	 * @return Returns a key-value ConcurrentHashMap containing all the alternatives, with the original journey as the key and the set of alternatives as the value; empty if no alternatives are found.
	 */
	public static ConcurrentHashMap<String, HashSet<String>> getAllJourneyAlternatives(SQLiteDatabase mDb) {
		if (Log.V)
			Log.v(TAG, "getAllJourneyAlternatives()");

		ConcurrentHashMap<String, HashSet<String>> allJourneyAlternatives = new ConcurrentHashMap<String, HashSet<String>>();

		// An empty table yields an empty map, never null.
		Cursor c = mDb.query(TABLE_NAME, FULL_RECORD_KEYS, null, null, null, null, null);

		try {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String originalJourneyUuid = c.getString(0);
				String alternativeJourneyUuid = c.getString(1);
				// Rows are grouped by original uuid. original_uuid must not be NULL here, because
				// ConcurrentHashMap rejects null keys.
				if (!allJourneyAlternatives.containsKey(originalJourneyUuid)) {
					allJourneyAlternatives.put(originalJourneyUuid, new HashSet<String>());
				}
				allJourneyAlternatives.get(originalJourneyUuid).add(alternativeJourneyUuid);
			}
		} finally {
			c.close();
		}

		return allJourneyAlternatives;
	}

	/**
	 * Reassigns all journey alternatives from the old original journey to the new one.
	 */
	public static void reassignJourneyAlternativesToNewJourney(SQLiteDatabase mDb, String oldOriginalUuid, String newOriginalUuid) {
		if (Log.V)
			Log.v(TAG, "reassignJourneyAlternativesToNewJourney() - originalUuid: " + oldOriginalUuid + ", newUuid: " + newOriginalUuid);

		ContentValues cv = new ContentValues();
		cv.put(ORIGINAL_UUID_COLUMN_NAME, newOriginalUuid);
		// This is one UPDATE without an explicit transaction. Matching zero rows is not treated as
		// an error; the count is only logged.
		int nrOfChangedRecords = mDb.update(TABLE_NAME, cv, ORIGINAL_UUID_COLUMN_NAME + "=?", new String[] { String.valueOf(oldOriginalUuid) });

		if (Log.D)
			Log.d(TAG, "reassignJourneyAlternativesToNewJourney() - Reassigned " + nrOfChangedRecords + " alternative journey(s) from journey " + oldOriginalUuid + " to journey "
					+ newOriginalUuid);
	}

}

package de.quavatra.realtime.app.model.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.Ura3GsonResponseParser;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class implementing the journey bookmarks for the database.
 */
class BookmarksTableJourneys {

	/**
	 * Each journey bookmark is one row holding its position (idx) and the journey serialized as
	 * JSON.
	 */
	static final private String TAG = BookmarksTableJourneys.class.getName();

	static final private String TABLE_NAME = "journeys";

	static final private String ID_COLUMN_NAME = "_id";
	static final private String INDEX_COLUMN_NAME = "idx";
	static final private String JSON_COLUMN_NAME = "json";

	static final private String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
			" (" +
			ID_COLUMN_NAME + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
			INDEX_COLUMN_NAME + " INTEGER, " +
			JSON_COLUMN_NAME + " TEXT" +
			");";
	static final private String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	static final private String[] FULL_RECORD_KEYS =
			new String[]{INDEX_COLUMN_NAME, JSON_COLUMN_NAME};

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
			Log.i(TAG, "onUpgrade() - oldVersion: " + oldVersion + ", newVersion: " + newVersion);
		}
		// Up to version 1 the table does not exist yet, so it is only created.
		if (oldVersion <= 1) {
			if (Log.I) {
				Log.i(TAG, "onUpgrade() -  Existing DB found. Creating a new table for journeys.");
			}
			onCreate(db);
		} else {
			// The check is on newVersion, not oldVersion. Any upgrade from 2 or later to 6 or
			// later drops the table, which deletes every stored journey bookmark.
			if (newVersion <= 5) {
				if (Log.I) {
					Log.i(TAG, "onUpgrade() -  No changes required.");
				}
			} else {
				db.execSQL(DROP_TABLE);
				onCreate(db);
			}
		}
	}

	/**
	 * Adds a journey for the given journey at the given index in the database.
	 *
	 * @param db         the database
	 * @param journeyBookmark the journey
	 * @param idx        the index
	 * @return <code>true</code> on success, otherwise <code>false</code>
	 */
	public static boolean addJourneyAtIndex(SQLiteDatabase db, JourneyBookmark journeyBookmark, int idx) {
		if (Log.D) {
			Log.d(TAG, "addJourneyAtIndex() - index: " + idx);
		}

		ContentValues cv = new ContentValues(2);
		cv.put(INDEX_COLUMN_NAME, idx);
		// Only the wrapped Journey is serialized. jsonToJourney rebuilds a JourneyWrapper from it
		// on read.
		cv.put(JSON_COLUMN_NAME, journeyToString(journeyBookmark.journey));
		boolean successful = false;
		db.beginTransaction();
		try {
			if (db.insert(TABLE_NAME, null, cv) != -1) {
				successful = true;
			}
			// The transaction is committed only if insert returned a row id, so a failed insert
			// leaves no row.
			if (successful) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			if (Log.E) {
				Log.e(TAG, "addJourneyAtIndex() - could not insert data in SQLite DB.", e);
			}
		} finally {
			db.endTransaction();
		}
		return successful;
	}

	private static String journeyToString(JourneyWrapper journeyWrapper) {
		return new Ura3GsonResponseParser().writeJourneyData(journeyWrapper.getJourney());
	}

	/**
	 * Removes the journey at the given index from the database.
	 *
	 * @param db  the database
	 * @param idx the index
	 * @return <code>true</code> on success, otherwise <code>false</code>
	 */
	public static boolean removeJourneyAtIndex(SQLiteDatabase db, int idx) {
		if (Log.D) {
			Log.d(TAG, "removeJourneyAtIndex() - index: " + idx);
		}

		boolean successful = false;
		db.beginTransaction();
		try {
			// This removes every row with this idx. Rows after it keep their indices, so a gap
			// remains until changeIndex closes it.
			if (db.delete(TABLE_NAME, INDEX_COLUMN_NAME + "=" + idx, null) != 0) {
				successful = true;
			}
			if (successful) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			if (Log.E) {
				Log.e(TAG, "removeJourneyAtIndex() - could not remove data from SQLite DB.", e);
			}
		} finally {
			db.endTransaction();
		}
		return successful;
	}

	/**
	 * Returns all available journey bookmarks from the data base.
	 *
	 * @param db the db
	 * @return a list of journeys
	 */
	public static CopyOnWriteArrayList<JourneyBookmark> getAllJourneyBookmarks(SQLiteDatabase db) {
		if (Log.D) {
			Log.d(TAG, "getAllJourneyBookmarks()");
		}
		// idx is already INTEGER here. The CAST keeps the ordering identical to the presets table.
		String orderBy = "CAST (" + INDEX_COLUMN_NAME + " AS INTEGER) ASC";
		Cursor cursor = db.query(TABLE_NAME, FULL_RECORD_KEYS, null, null, null, null, orderBy);
		List<JourneyBookmark> journeyBookmarks = new ArrayList<JourneyBookmark>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Index 1 is json, following the order of FULL_RECORD_KEYS (idx, json).
				String jsonString = cursor.getString(1);
				journeyBookmarks.add(new JourneyBookmark(jsonToJourney(jsonString)));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return new CopyOnWriteArrayList<JourneyBookmark>(journeyBookmarks);
	}

	private static JourneyWrapper jsonToJourney(String jsonString) {
    // The parser result is cast to Journey, so the stored JSON must be journey data as written by
    // journeyToString.
    return JourneyWrapper.getJourneyWrapperForJourney((Journey) new Ura3GsonResponseParser()
        .parseData(jsonString));
  }

	/**
	 * Changes the index of the journey at index <code>oldIndex</code> to index <code>newIndex</code> and by this moves
	 * this journey object in the order of journeys.
	 *
	 * @param db       the database
	 * @param oldIndex the old index
	 * @param newIndex the new index
	 */
	public static void changeIndex(SQLiteDatabase db, int oldIndex, int newIndex) {
		if (Log.D) {
			Log.d(TAG, "changeIndex() - fromIndex: " + oldIndex + ", toIndex: " + newIndex);
		}
		ContentValues cv = new ContentValues();
		cv.put(INDEX_COLUMN_NAME, newIndex);
		// Rows already at newIndex are not shifted, so two journeys share an index until the
		// caller moves the other one.
		db.update(TABLE_NAME, cv, INDEX_COLUMN_NAME + "=" + oldIndex, null);
	}

	/**
	 * Replaces the journey at index <code>originalJourneyIndex</code> with the given journey alternative.
	 *
	 * @param db                 the db
	 * @param originalJourneyIndex the originalJourneyIndex
	 * @param alternativeJourney    the alternative journey
	 */
	public static void replaceJourneyWithJourneyAlternative(SQLiteDatabase db,
																									 int originalJourneyIndex,
																									 JourneyWrapper alternativeJourney) {
		if (Log.V) {
			Log.v(TAG, "replaceJourneyWithJourneyAlternative() - originalJourneyIndex: " + originalJourneyIndex
					+ ", alternativeJourney.uuid: " + alternativeJourney.getUuid());
		}

		ContentValues cv = new ContentValues();
		// Only the JSON changes, and the row keeps its idx. If no row has originalJourneyIndex,
		// nothing is written and nothing reports it.
		cv.put(JSON_COLUMN_NAME, journeyToString(alternativeJourney));
		db.update(TABLE_NAME, cv, INDEX_COLUMN_NAME + "=" + originalJourneyIndex, null);
	}

	/**
	 * Updates the journey at the given index in the database.
	 * @param db the database
	 * @param index the index of the journey
	 * @param journeyBookmark the journey
	 */
	public static void updateJourneyAtIndex(SQLiteDatabase db, int index, JourneyBookmark journeyBookmark) {
		if (Log.D) {
			Log.d(TAG, "updateJourneyAtIndex() - index: " + index + ", uuid: " + journeyBookmark.journey.getUuid());
		}

		ContentValues cv = new ContentValues();
		cv.put(JSON_COLUMN_NAME, journeyToString(journeyBookmark.journey));
		// Only the JSON at this index is replaced. A missing index is a silent no-op, since the
		// update count is ignored.
		db.update(TABLE_NAME, cv, INDEX_COLUMN_NAME + "=" + index, null);
	}
}

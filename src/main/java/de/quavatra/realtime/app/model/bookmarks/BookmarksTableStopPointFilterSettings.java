/*
 * Stores per-stop line filter settings in the SQLite table stop_point_filter_settings, one row per
 * setting with destination text, on flag, line id, line name and the stop id it belongs to.
 * onCreate and onUpgrade manage the schema, and the other static methods work on an open database
 * passed in by the caller. Writes run inside their own transaction and report success as a boolean
 * instead of throwing. The read methods rebuild StopPointFilterSetting objects from rows, either
 * for one stop or grouped by stop id for all stops.
 */
package de.quavatra.realtime.app.model.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.quavatra.realtime.app.model.StopPointFilterSetting;
import de.quavatra.realtime.app.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

class BookmarksTableStopPointFilterSettings
{

    private static final String TABLE_NAME = "stop_point_filter_settings";

    private static final String ID_COLUMN_NAME = "_id";

    private static final String DESTINATION_TEXT_COLUMN_NAME = "destination_text";

    private static final String IS_ON_COLUMN_NAME = "is_on";
    
    private static final String LINE_ID_COLUMN_NAME = "line_id";
    
    private static final String LINE_NAME_COLUMN_NAME = "line_name";

    private static final String STOP_ID_COLUMN_NAME = "stop_id";

    /**
     * Column order here fixes the cursor positions the readers use: 0 destination_text, 1 is_on, 2
     * line_id, 3 line_name, 4 stop_id; the _id column is never read.
     */
    private static final String[] FULL_RECORD_KEYS =
    { DESTINATION_TEXT_COLUMN_NAME, IS_ON_COLUMN_NAME,
            LINE_ID_COLUMN_NAME, LINE_NAME_COLUMN_NAME,
            STOP_ID_COLUMN_NAME };

    /**
     * SQLite fills the _id key on insert and is_on holds the flag as an integer. stop_id is plain
     * text with no index or uniqueness, so one stop may own many rows and duplicate rows are not
     * rejected.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            ID_COLUMN_NAME + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            DESTINATION_TEXT_COLUMN_NAME + " TEXT, " +
            IS_ON_COLUMN_NAME + " INTEGER, " +
            LINE_ID_COLUMN_NAME + " TEXT, " +
            LINE_NAME_COLUMN_NAME + " TEXT," + 
            STOP_ID_COLUMN_NAME + " TEXT);";

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " +
            TABLE_NAME;

    private static final String TAG = BookmarksTableStopPointFilterSettings.class.getName();

    /**
     * Create the stop point filter settings table
     */
    public static void onCreate(SQLiteDatabase db)
    {
        if (Log.I)
        {
            Log.i(TAG, "onCreate()");
        }
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Upgrade the stop point filter settings table
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion)
    {
        if (Log.I)
        {
            Log.i(TAG, "onUpgrade()");
        }
        // Any target version up to 7 leaves the table alone. Any upgrade to version 8 or later
        // drops the table with all its rows and creates it empty, so going from 7 to 8 loses every
        // stored filter setting. oldVersion is not consulted.
        if (newVersion <= 7)
        {
            if (Log.I)
            {
                Log.i(TAG, "onUpgrade() -  No changes required.");
            }
        }
        else
        {
            db.execSQL(DROP_TABLE);
            onCreate(db);
        }
    }

    /**
     * Adds a filter settings to the table.
     * 
     * @param filterSetting adds the filter settings
     * @return returns true on success.
     */
    public static boolean addFilterSetting(SQLiteDatabase db,
            StopPointFilterSetting filterSetting)
    {
        if (Log.D)
        {
            Log.d(TAG, "addFilterSetting()");
        }
        ContentValues values = new ContentValues(8);
        values.put(DESTINATION_TEXT_COLUMN_NAME,
                filterSetting.getDestinationText());
        // The query methods read this flag back as an integer, where any non-zero value means on.
        values.put(IS_ON_COLUMN_NAME, filterSetting.isOn());
        values.put(LINE_ID_COLUMN_NAME, filterSetting.getLineId());
        values.put(LINE_NAME_COLUMN_NAME, filterSetting.getLineName());
        values.put(STOP_ID_COLUMN_NAME, filterSetting.getStopId());
        boolean transactionSuccess = false;
        db.beginTransaction();
        try
        {
            long newId;
            newId = db.insert(TABLE_NAME, null, values);
            // insert returns -1 when the row could not be written; the transaction is then left
            // unmarked, so endTransaction rolls it back and the method returns false. An exception
            // is logged and swallowed and also leaves the result false.
            transactionSuccess = newId != -1;
            if (transactionSuccess)
            {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception ex)
        {
            if (Log.E)
            {
                Log.e(TAG, "addFilterSetting() - could not insert data in SQLite DB.",
                        ex);
            }
        }
        finally
        {
            db.endTransaction();
        }
        return transactionSuccess;
    }

    /**
     * Removes all filter settings for a stop point
     * 
     * @param stopPointId
     *            for which all filter should be deleted
     * @return returns true on success.
     */
    public static boolean removeFilterSettingsForStopPoint(
            SQLiteDatabase db, String stopPointId)
    {
        if (Log.D)
        {
            Log.d(TAG, "removeFilterSettingsForStopPoint()");
        }
        boolean transactionSuccess = false;
        db.beginTransaction();
        try
        {
            int rows;
            // String.valueOf turns a null id into the text "null", so a null argument matches only
            // rows stored with that literal text.
            rows = db.delete(TABLE_NAME, STOP_ID_COLUMN_NAME + "=?",
                    new String[] { String.valueOf(stopPointId) });
            // Zero deleted rows also counts as failure, so a stop with no settings yields false.
            // Callers cannot tell that result apart from a logged exception, which also gives
            // false.
            transactionSuccess = rows != 0;
            if (transactionSuccess)
            {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception ex)
        {
            if (Log.E)
            {
                Log.e(TAG,
                        "removeFilterSettingsForStopPoint() - could not remove data from SQLite DB.",
                        ex);
            }
        }
        finally
        {
            db.endTransaction();
        }
        return transactionSuccess;
    }

    /**
     * Returns all filter settings for a specific stop point/stop point bookmark
     * 
     * @param stopPointId
     *            the stop point id
     * @return set containing all filter settings for a specific stop point
     */
    public static HashSet<StopPointFilterSetting> getFilterSettingsForStopPoint(
            SQLiteDatabase db, String stopPointId)
    {
        Cursor filterSettings = db.query(TABLE_NAME, FULL_RECORD_KEYS,
                STOP_ID_COLUMN_NAME + "=?",
                new String[] { String.valueOf(stopPointId) }, null,
                null, null);
        HashSet<StopPointFilterSetting> stopPointFilterSettings = new HashSet<StopPointFilterSetting>();

        // moveToFirst on an empty cursor leaves it after the last row, so the loop is skipped and
        // an empty set is returned.
        filterSettings.moveToFirst();
        while (!filterSettings.isAfterLast())
        {
            String filterSettingsDestinationText = filterSettings.getString(0);
            String filterSettingsLineId = filterSettings.getString(2);
            String filterSettingsLineName= filterSettings.getString(3);
            String filterSettingsStopId = filterSettings.getString(4);
            StopPointFilterSetting stopPointFilterSetting = new StopPointFilterSetting(
                    filterSettingsLineId, filterSettingsLineName, filterSettingsDestinationText, filterSettingsStopId);
            // The on flag is not a constructor argument, so it is applied after construction from
            // the integer is_on column.
            stopPointFilterSetting.setOn(filterSettings.getInt(1) != 0);
            // Rows that StopPointFilterSetting's equals treats as the same collapse into one set
            // entry.
            stopPointFilterSettings.add(stopPointFilterSetting);
            filterSettings.moveToNext();
        }
        filterSettings.close();
        return stopPointFilterSettings;
    }

    /**
     * Returns all filter settings for all stop point bookmarks.
     * 
     * 
     * @return all filter settings for all stop point bookmarks
     */
    public static ConcurrentHashMap<String, HashSet<StopPointFilterSetting>> getAllFilterSettings(
            SQLiteDatabase db)
    {
        Cursor filterSettings = db.query(TABLE_NAME, FULL_RECORD_KEYS, null,
                null, null, null, null);
        HashMap<String, HashSet<StopPointFilterSetting>> allStopPointFilterSettings = new HashMap<String, HashSet<StopPointFilterSetting>>();

        filterSettings.moveToFirst();
        while (!filterSettings.isAfterLast())
        {
            String filterSettingsDestinationText = filterSettings.getString(0);
            String filterSettingsLineId = filterSettings.getString(2);
            String filterSettingsLineName= filterSettings.getString(3);
            String filterSettingsStopId = filterSettings.getString(4);
            StopPointFilterSetting stopPointFilterSetting = new StopPointFilterSetting(
                    filterSettingsLineId, filterSettingsLineName, filterSettingsDestinationText, filterSettingsStopId);
            stopPointFilterSetting.setOn(filterSettings.getInt(1) != 0);
            // Groups rows by stop id and creates the set on the first row seen for a stop; for
            // example, rows for stops A, B, A give A two settings and B one.
            if (!allStopPointFilterSettings.containsKey(filterSettingsStopId))
            {
                allStopPointFilterSettings.put(filterSettingsStopId,
                        new HashSet<StopPointFilterSetting>());
            }
            allStopPointFilterSettings.get(filterSettingsStopId).add(
                    stopPointFilterSetting);
            filterSettings.moveToNext();
        }
        filterSettings.close();
        // Only the outer map is copied into a concurrent map. The HashSet values are placed in it
        // unchanged, so changes to a shared set need their own synchronization across threads.
        return new ConcurrentHashMap<String, HashSet<StopPointFilterSetting>>(
                allStopPointFilterSettings);
    }
}

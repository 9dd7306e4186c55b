/*
 * Keeps the list of bookmarked stops in the SQLite table stop_points, each row holding a position
 * index, an is_filtered flag and the stop id. onCreate and onUpgrade manage the schema. An upgrade
 * from version 7 or earlier to 8 or later migrates existing rows through updateDatabase, which
 * rebuilds the table by calling addStopPoint. The remaining static methods add and remove
 * bookmarks by index, read them back ordered by that index, move one index, and read or set the
 * filtered flag per stop id.
 */
package de.quavatra.realtime.app.model.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class BookmarksTableStopPoints
{

    private static final String TABLE_NAME = "stop_points";
    
    private static final String ID_COLUMN_NAME = "_id";

    private static final String INDEX_COLUMN_NAME = "idx";

    private static final String IS_FILTERED_COLUMN_NAME = "is_filtered";

    private static final String STOP_ID_COLUMN_NAME = "stopId";

    private static final String[] FULL_RECORD_KEYS =
    { INDEX_COLUMN_NAME, IS_FILTERED_COLUMN_NAME, STOP_ID_COLUMN_NAME};

    private static final String[] IS_FILTERED_KEYS =
    { IS_FILTERED_COLUMN_NAME, STOP_ID_COLUMN_NAME };

    /**
     * idx is a TEXT column, so integer indexes are stored as text; getAllStopPointBookmarks
     * therefore casts it back to an integer when sorting.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " +
            TABLE_NAME + " (" +
            ID_COLUMN_NAME + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
            INDEX_COLUMN_NAME + " TEXT, " +
            IS_FILTERED_COLUMN_NAME + " INTEGER, " +
            STOP_ID_COLUMN_NAME + " TEXT);";

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " +
            TABLE_NAME;

    private static final String TAG = BookmarksTableStopPoints.class.getName();

    /**
     * Create the bookmarks table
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
     * Upgrade bookmarks table
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion)
    {
        if (Log.I)
        {
            Log.i(TAG, "onUpgrade() - oldVersion: " + oldVersion +
                    ", newVersion:" + newVersion);
        }
        // The version decides among three cases. 7 to 8 migrates the rows and 8 to 9 changes
        // nothing. Any target below 8, such as 5 to 6, drops the table and recreates it empty,
        // losing all bookmarks.
        if (oldVersion <= 7 && newVersion >= 8)
        {
            updateDatabase(db);
        }
        else if (newVersion >= 8)
        {
            if (Log.I)
            {
                Log.i(TAG, "onUpgrade() -  No changes required.");
            }
        }
        else
        {
            if (Log.I)
            {
                Log.i(TAG, "onUpgrade() -  Creating new db.");
            }
            db.execSQL(DROP_TABLE);
            onCreate(db);
        }

    }

    /**
     * Reads the bookmarks from the old table layout and recreates the table
     * in the current layout.
     */
    private static void updateDatabase(SQLiteDatabase db)
    {
        if (Log.D)
        {
            Log.d(TAG, "updateDatabase");
        }
        CopyOnWriteArrayList<String> stopNames = null;
        CopyOnWriteArrayList<Integer> rowIds = null;

        // All rows are read into memory first because the table is dropped right after, and its
        // old rows would otherwise be gone.
        Cursor cursor = db.rawQuery("select * from stop_points", null);
        rowIds = new CopyOnWriteArrayList<Integer>();
        stopNames = new CopyOnWriteArrayList<String>();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                        // Reads columns by position in the old layout, column 7 as text and column
                        // 3 as an integer. Both lists grow together, so entry i of each belongs to
                        // the same old row.
                        stopNames.add(cursor.getString(7));
                        rowIds.add(cursor.getInt(3));
                    cursor.moveToNext();
                }
            }
        } finally {
            try {
                // Errors from close are ignored so that a failing close does not stop the
                // migration.
                cursor.close();
            } catch (Exception e) {
            }
        }

        db.execSQL(DROP_TABLE);

        db.execSQL(CREATE_TABLE);
        // Rows are reinserted in cursor order with their list position as the new index, so
        // indexes become 0 to n-1, and the old column 3 value becomes the is_filtered flag. Each
        // insert runs its own transaction, and a false result from addStopPoint is not checked.
        for (int i = 0; i < stopNames.size(); i++) {
            if (Log.D)
            {
                Log.d(TAG, "add " + stopNames.get(i));
            }
            addStopPoint(db, stopNames.get(i), rowIds.get(i), i);
        }
    }

    /**
     * Adds a stop point to the bookmarks
     * 
     * @param stopPoint
     *            to add
     * 
     * @return true on success
     */
    public static boolean addStopPoint(SQLiteDatabase db,
            String stopPoint, int index)
    {
        if (Log.D)
        {
            Log.d(TAG, "addStopPoint()");
        }
        // New bookmarks start unfiltered, with is_filtered set to 0.
        return addStopPoint(db, stopPoint, 0, index);
    }

    /**
     * Adds a stop point to the bookmarks
     * 
     * @param stopPoint
     *            to add
     * 
     * @return true on success
     */
    public static boolean addStopPoint(SQLiteDatabase db,
            String stopPoint, int isFiltered, int index)
    {
        if (Log.D)
        {
            Log.d(TAG, "addStopPoint()");
        }
        ContentValues values = new ContentValues(3);
        values.put(INDEX_COLUMN_NAME, index);
        values.put(IS_FILTERED_COLUMN_NAME, isFiltered);
        values.put(STOP_ID_COLUMN_NAME, stopPoint);

        boolean transactionSuccess = false;
        db.beginTransaction();
        try
        {
            long newId;
            newId = db.insert(TABLE_NAME, null, values);
            // A -1 row id means the insert failed; the transaction then stays unmarked and rolls
            // back. The method returns false in that case, as it does after a logged exception.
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
                Log.e(TAG, "addStopPoint() - could not insert data in SQLite DB.", ex);
            }
        }
        finally
        {
            db.endTransaction();
        }
        return transactionSuccess;
    }

    /**
     * Remove a bookmark at the given index.
     * 
     * @param index
     *            of bookmark to remove.
     * @return true on success.
     */
    public static boolean removeStopPointAtIndex(SQLiteDatabase db,
            int index)
    {
        if (Log.D)
        {
            Log.d(TAG, "removeStopPointAtIndex()");
        }

        boolean transactionSuccess = false;
        db.beginTransaction();
        try
        {
            int rows;
            // The index is written straight into the SQL, and every row with that index is
            // deleted. The remaining rows keep their indexes, so removing 1 from 0, 1, 2 leaves 0
            // and 2. If no row matches, the method returns false.
            rows = db.delete(TABLE_NAME, INDEX_COLUMN_NAME + " = " +
                    index, null);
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
                Log.e(TAG, "removeStopPointAtIndex() - could not remove data from SQLite DB.",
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
     * Returns all stop points in bookmarks
     * 
     * @param db
     *            the db to read from
     * 
     * @return list off all stop point in bookmarks
     */
    public static CopyOnWriteArrayList<String> getAllStopPointBookmarks(
            SQLiteDatabase db)
    {
        // Sorting on the integer cast keeps numeric order, putting 2 before 10 where a text sort
        // would put "10" first; gaps in the indexes do not affect the order.
        Cursor stopPoints = db.query(TABLE_NAME, FULL_RECORD_KEYS, null,
                null, null, null, "CAST (" + INDEX_COLUMN_NAME + " AS INTEGER) ASC");
        ArrayList<String> result =
                new ArrayList<String>(stopPoints.getCount());
        stopPoints.moveToFirst();
        while (!stopPoints.isAfterLast())
        {
            // Column 2 of FULL_RECORD_KEYS is the stop id, so the list holds stop ids ordered by
            // index.
            result.add(stopPoints.getString(2));
            stopPoints.moveToNext();
        }
        stopPoints.close();
        return new CopyOnWriteArrayList<String>(result);
    }

    /**
     * Tests if the stop point is filtered
     * 
     * @param stopPointId
     *            the stop point id
     * 
     * @return true if filtered
     */
    public static boolean isFiltered(SQLiteDatabase db, String stopPointId)
    {
        Cursor isFilteredCursor = db.query(TABLE_NAME, IS_FILTERED_KEYS,
                STOP_ID_COLUMN_NAME + "=?",
                new String[] { String.valueOf(stopPointId) }, null,
                null, null);
        boolean result = false;
        // With no row for the stop the result is false; with several rows only the first returned
        // row decides.
        if (isFilteredCursor.getCount() > 0)
        {
            isFilteredCursor.moveToFirst();
            result = isFilteredCursor.getInt(0) != 0;
        }
        isFilteredCursor.close();
        return result;
    }

    /**
     * Set stop point filtered or not
     * 
     * @param isFiltered
     *            true = stop point is filtered
     * @param stopPointId
     *            the stop point id
     */
    public static void setFiltered(SQLiteDatabase db, boolean isFiltered,
            String stopPointId)
    {

        ContentValues settings = new ContentValues();
        settings.put(IS_FILTERED_COLUMN_NAME, isFiltered ? 1 : 0);
        // Updates every row with that stop id outside any transaction; an unknown id changes
        // nothing and is not reported.
        db.update(TABLE_NAME, settings,
                STOP_ID_COLUMN_NAME + "=?",
                new String[] { String.valueOf(stopPointId) });
    }

    /**
     * Updates (moves a stop point between positions) the index in the table
     * 
     * @param db
     *            the db to write to
     * @param fromIndex
     *            the index to move
     * @param toIndex
     *            the position to move
     */
    public static void changeIndex(SQLiteDatabase db, int fromIndex,
            int toIndex)
    {
        ContentValues settings = new ContentValues();
        settings.put(INDEX_COLUMN_NAME, toIndex);
        // Only rows at fromIndex get the new value and other rows are not shifted. If toIndex is
        // already in use, both rows then share it, so callers must move the others themselves to
        // keep the order unique.
        db.update(TABLE_NAME, settings, INDEX_COLUMN_NAME + "=" +
                fromIndex, null);
    }
}

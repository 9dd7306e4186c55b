/*
 * Serves the stop_points and base_version tables of a database that StaticMapDataBaseHelper opens,
 * through the ContentProvider API. A static UriMatcher turns each incoming URI into one of four
 * codes. query, update, insert, delete and getType each switch on that code and run SQL on the
 * shared dataBase field, or throw IllegalArgumentException for any URI they don't handle. Inserts
 * are accepted only on the stop point table, and only after the values pass per-column type checks
 * and a lookup showing their id is not yet stored. Returned cursors are registered on the table
 * URI, and update, delete and insert call notifyChange on the URI they changed so that observers
 * refresh.
 */
package de.quavatra.realtime.app.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import de.quavatra.realtime.app.util.Log;

public class StaticMapDataContentProvider extends ContentProvider {

    /**
     * Match codes. The plural codes stand for a whole table and the singular codes stand for one
     * row, whose URI ends in a number.
     */
    private static final int STOP_POINTS = 1;
    private static final int STOP_POINT = 2;
    private static final int BASE_VERSIONS = 3;
    private static final int BASE_VERSION = 4;

    private static final String TAG =
            StaticMapDataContentProvider.class.getSimpleName();

    private static final UriMatcher uriMatcher;

    static { // static initializer block
        // NO_MATCH is returned for any unregistered URI, and every switch below sends it to the
        // default branch, which throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(StaticMapData.AUTHORITY,
                StaticMapData.STOP_POINTS_TABLE_NAME, STOP_POINTS);
        // The "#" wildcard matches only a numeric segment, so a URI such as stop_points/abc falls
        // through to NO_MATCH.
        uriMatcher.addURI(StaticMapData.AUTHORITY,
                StaticMapData.STOP_POINTS_TABLE_NAME + "/#", STOP_POINT);
        uriMatcher.addURI(StaticMapData.AUTHORITY,
                StaticMapData.BASE_VERSION_TABLE_NAME, BASE_VERSIONS);
        uriMatcher.addURI(StaticMapData.AUTHORITY,
                StaticMapData.BASE_VERSION_TABLE_NAME + "/#", BASE_VERSION);
    }

    /**
     * Shared by every operation. If the helper's constructor throws, both fields stay null. If
     * only the call to getWritableDatabase fails, the helper is set and dataBase stays null.
     */
    private StaticMapDataBaseHelper dataBaseHelper = null;
    private SQLiteDatabase dataBase = null;

    @Override
    public boolean onCreate() {
        createDatabase();
        // Reports false only when the helper's constructor threw. The helper's constructor already
        // calls getWritableDatabase, which copies the asset database when needed, so a failed copy
        // surfaces here.
        return dataBaseHelper != null;
    }

    private void createDatabase() {
        // Exceptions are logged and swallowed, so callers must check the fields afterwards rather
        // than rely on this method succeeding.
        try {
            dataBaseHelper = new StaticMapDataBaseHelper(getContext());
            dataBase = dataBaseHelper.getWritableDatabase();
        } catch (Exception e) {
            if (Log.E) Log.e(TAG, "onCreate() - failed to create the StaticMapDataBaseHelper.", e);
        }
    }

    @Override
    public String getType(Uri uri) {
        String type;

        switch (uriMatcher.match(uri)) {
            case STOP_POINTS:
                type = StaticMapData.STOP_POINTS_CONTENT_TYPE;
                break;
            case STOP_POINT:
                type = StaticMapData.STOP_POINT_CONTENT_TYPE;
                break;
            case BASE_VERSIONS:
                type = StaticMapData.BASE_VERSIONS_CONTENT_TYPE;
                break;
            case BASE_VERSION:
                type = StaticMapData.BASE_VERSION_CONTENT_TYPE;
                break;
            default:
                throw createUnsupportedUriException(uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // The default order is computed once here, but only the stop point branches use it. The
        // base version branches receive the raw sortOrder.
        String orderBy = orderByString(sortOrder);

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case STOP_POINTS:
                cursor = queryStopPoints(projection, selection,
                        selectionArgs, orderBy);
                break;
            case STOP_POINT:
                cursor = queryStopPoint(uri, projection, selection,
                        selectionArgs, orderBy);
                break;
            case BASE_VERSIONS:
                cursor = queryBaseVersions(projection, selection,
                        selectionArgs, sortOrder);
                break;
            case BASE_VERSION:
                cursor = queryBaseVersion(uri, projection, selection,
                        selectionArgs, sortOrder);
                break;
            default:
                throw createUnsupportedUriException(uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues theValues;
        Uri rowUri;

        switch (uriMatcher.match(uri)) {
            case STOP_POINTS:
                theValues = nonNullContentValues(values);
                validateContentValues(theValues);

                // The uniqueness check reads the text "id" column in a separate query before the
                // insert. Two inserts that run at the same time could both pass it.
                if (isIdUnused(theValues.getAsString(StaticMapData.ID_COLUMN_NAME))) {
                    rowUri = insertValidatedValues(theValues);
                } else {
                    throw new IllegalArgumentException(
                            "Failed to insert values, a stop point with the given ID already exists!");
                }
                break;
            default:
                throw createUnsupportedUriException(uri);
        }
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int updateCount;
        switch (uriMatcher.match(uri)) {

            case STOP_POINTS:
                // Unlike insert, update applies no type validation to values and covers both
                // tables.
                updateCount = dataBase.update(StaticMapData.STOP_POINTS_TABLE_NAME,
                        values, selection, selectionArgs);
                break;

            case STOP_POINT:
                // Segment 0 is the table name and segment 1 is the row number, which the matcher
                // guarantees is all digits. For stop_points/42 with selection "state=1", the WHERE
                // clause becomes "_id=42 AND (state=1)".
                String id = uri.getPathSegments().get(1);

                updateCount = dataBase.update(StaticMapData.STOP_POINTS_TABLE_NAME,
                        values, StaticMapData.ANDROID_ID_COLUMN_NAME + "="
                                + id + andSelectionString(selection),
                        selectionArgs);
                break;

            case BASE_VERSIONS:
                updateCount = dataBase.update(StaticMapData.BASE_VERSION_TABLE_NAME,
                        values, selection, selectionArgs);
                break;

            case BASE_VERSION:
                String idBaseVersion = uri.getPathSegments().get(1);

                updateCount = dataBase.update(StaticMapData.BASE_VERSION_TABLE_NAME, values,
                        StaticMapData.ANDROID_ID_COLUMN_NAME + "=" + idBaseVersion
                                + andSelectionString(selection), selectionArgs);
                break;

            default:
                throw createUnsupportedUriException(uri);
        }

        // Observers are notified even when no row matched and updateCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Both stop point delete paths notify observers.
        int delCount = 0;

        // Only stop point URIs can be deleted. Base version URIs reach the default branch and
        // throw.
        switch (uriMatcher.match(uri)) {
            case STOP_POINTS:
                delCount = dataBase.delete(StaticMapData.STOP_POINTS_TABLE_NAME,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case STOP_POINT:
                String id = uri.getPathSegments().get(1);
                delCount = dataBase.delete(StaticMapData.STOP_POINTS_TABLE_NAME,
                        StaticMapData.ANDROID_ID_COLUMN_NAME + "="
                                + id + andSelectionString(selection),
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw createUnsupportedUriException(uri);
        }

        return delCount;
    }

    private IllegalArgumentException createUnsupportedUriException(Uri uri) {
        return new IllegalArgumentException("Unsupported URI: " + uri);
    }

    private String orderByString(String sortOrder) {
        // An empty string counts the same as null, so "" also gives "name ASC, towards ASC".
        return TextUtils.isEmpty(sortOrder) ? StaticMapData.DEFAULT_SORT_ORDER : sortOrder;
    }

    private Cursor queryStopPoints(String[] projection,
                                   String selection, String[] selectionArgs,
                                   String orderBy) {
        // This is the only path that tries to open the database again after a failed onCreate. The
        // other operations use dataBase as it stands.
        if (dataBase == null) {
            createDatabase();
        }
        Cursor c = dataBase.query(StaticMapData.STOP_POINTS_TABLE_NAME, projection,
                selection, selectionArgs, null, null, orderBy);
        // The cursor watches the table URI rather than a row URI, so a change to any stop point
        // refreshes it.
        c.setNotificationUri(getContext().getContentResolver(),
                StaticMapData.STOP_POINTS_CONTENT_URI);
        return c;
    }

    private Cursor queryStopPoint(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String orderBy) {
        // parseId reads the last path segment as a long. The "#" pattern has already ensured that
        // it is numeric.
        long id = ContentUris.parseId(uri);
        Cursor c = dataBase.query(StaticMapData.STOP_POINTS_TABLE_NAME,
                projection,
                StaticMapData.ANDROID_ID_COLUMN_NAME + "=" + id
                        + andSelectionString(selection),
                selectionArgs, null, null, orderBy);
        c.setNotificationUri(getContext().getContentResolver(),
                StaticMapData.STOP_POINTS_CONTENT_URI);
        return c;
    }

    private Cursor queryBaseVersions(String[] projection,
                                     String selection, String[] selectionArgs,
                                     String sortOrder
    ) {
        // sortOrder goes straight to SQLite, so a null order yields rows with no ORDER BY clause.
        Cursor c = dataBase.query(StaticMapData.BASE_VERSION_TABLE_NAME, projection,
                selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), StaticMapData.BASE_VERSIONS_CONTENT_URI);
        return c;
    }

    private Cursor queryBaseVersion(Uri uri, String[] projection, String selection,
                                    String[] selectionArgs, String sortOrder) {
        long id = ContentUris.parseId(uri);
        Cursor c = dataBase.query(StaticMapData.BASE_VERSION_TABLE_NAME,
                projection, StaticMapData.ANDROID_ID_COLUMN_NAME + "=" + id
                        + andSelectionString(selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), StaticMapData.BASE_VERSIONS_CONTENT_URI);
        return c;
    }

    private String andSelectionString(String selection) {
        // For "" it returns "", which leaves the bare _id test. For "a=1 OR b=2" it returns " AND
        // (a=1 OR b=2)". The parentheses stop the OR from escaping the _id restriction.
        return TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")";
    }

    private ContentValues nonNullContentValues(ContentValues values) {
        return values == null ? new ContentValues() : values;
    }

    /**
     * Every listed column is required. The values object is also modified, because is_obsolete is
     * added when it is absent, and the insert then writes the modified object.
     */
    private void validateContentValues(ContentValues values) {
        validateContentValue(StaticMapData.NAME_COLUMN_NAME, SqliteType.TEXT, values);
        validateContentValue(StaticMapData.ID_COLUMN_NAME, SqliteType.TEXT, values);
        validateContentValue(StaticMapData.CODE1_COLUMN_NAME, SqliteType.TEXT, values);
        validateContentValue(StaticMapData.CODE2_COLUMN_NAME, SqliteType.TEXT, values);
        validateContentValue(StaticMapData.TOWARDS_COLUMN_NAME, SqliteType.TEXT, values);
        validateContentValue(StaticMapData.INDICATOR_COLUMN_NAME, SqliteType.TEXT, values);
        validateContentValue(StaticMapData.STOP_POINT_TYPE_COLUMN_NAME, SqliteType.TEXT, values);

        validateContentValue(StaticMapData.STATE_COLUMN_NAME, SqliteType.INTEGER, values);
        validateContentValue(StaticMapData.LATITUDE_COLUMN_NAME, SqliteType.REAL, values);
        validateContentValue(StaticMapData.LONGITUDE_COLUMN_NAME, SqliteType.REAL, values);

        enforceNonNullIsObsoleteFlag(values);
    }

    /**
     * Throws an IllegalArgumentException if the column is missing or its value
     * can't be read as the expected type.
     */
    private void validateContentValue(String columnName, SqliteType expectedType, ContentValues values) {

        // containsKey is true even when the stored value is null. Such a value is rejected in the
        // next step, because every typed getter returns null for it.
        if (!values.containsKey(columnName)) {
            throw new IllegalArgumentException(
                    columnName + " value missing in " + values);
        }

        // The ContentValues getters convert values. getAsString turns any non-null value into
        // text, so a number passes a TEXT check. getAsDouble parses the string "51.5" but returns
        // null for "north", so only the second one passes a REAL check.
        if ((getTypedContentValue(columnName, expectedType, values)) == null) {
            throw new IllegalArgumentException(
                    columnName + " is not of type " + expectedType);
        }
    }

    // instead of throwing an exception put it automatically to 0
    private void enforceNonNullIsObsoleteFlag(ContentValues values) {
        if (!values.containsKey(StaticMapData.IS_OBSOLETE_COLUMN_NAME)) {
            // The literal is a long, so the default 0 is stored the same way that getAsLong reads
            // it back.
            values.put(StaticMapData.IS_OBSOLETE_COLUMN_NAME, 0l);
        } else {
            validateContentValue(StaticMapData.IS_OBSOLETE_COLUMN_NAME, SqliteType.INTEGER, values);
        }
    }

    private Object getTypedContentValue(String columnName, SqliteType expectedType, ContentValues values) {
        Object correctlyTypedValue = null;

        switch (expectedType) {
            case INTEGER:
                correctlyTypedValue = values.getAsLong(columnName);
                break;
            case TEXT:
                correctlyTypedValue = values.getAsString(columnName);
                break;
            case REAL:
                correctlyTypedValue = values.getAsDouble(columnName);
                break;
        }
        return correctlyTypedValue;
    }

    private boolean isIdUnused(String id) {
        // Goes through the helper rather than the dataBase field. The helper's getReadableDatabase
        // first checks that the database file exists and copies it from the asset if it does not.
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        Cursor cursor = db.query(
                StaticMapData.STOP_POINTS_TABLE_NAME,
                null,
                StaticMapData.ID_COLUMN_NAME + "=?",
                new String[]{id}, null, null, null
        );

        boolean idIsUnused = false;
        // Any matching row, including an obsolete one, makes the id count as taken.
        if (cursor.getCount() == 0) {
            idIsUnused = true;
        }
        cursor.close();
        return idIsUnused;
    }

    private Uri insertValidatedValues(ContentValues values) {
        Uri rowUri;
        long rowId = dataBase.insert(StaticMapData.STOP_POINTS_TABLE_NAME, null,
                values);

        // SQLiteDatabase.insert returns -1 when the row can't be written. Row ids start at 1, so
        // any value of 0 or below is treated as a failure.
        if (rowId <= 0) {
            throw new SQLException(
                    "Failed to insert values " + values + " into "
                            + StaticMapData.STOP_POINTS_TABLE_NAME);
        }
        rowUri = notifyWithNewStopPoint(rowId);

        return rowUri;
    }

    private Uri notifyWithNewStopPoint(long rowId) {
        Uri rowUri;
        rowUri = ContentUris.withAppendedId(
                StaticMapData.STOP_POINTS_CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    /**
     * Selects which ContentValues getter getTypedContentValue uses to check a column.
     */
    enum SqliteType {
        /**
         * Each constant selects a getter: TEXT uses getAsString, INTEGER uses getAsLong and REAL
         * uses getAsDouble.
         */
        TEXT, INTEGER, REAL
    }
}

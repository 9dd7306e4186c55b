/*
 * Declares the contract that the stop point provider and its clients share: the authority, the
 * content URIs and MIME types for the stop_points and base_version tables, their column names, and
 * the projections callers pass to queries. The URIs and types are built by joining the authority
 * with the table name constants, so a renamed table changes its URI, its MIME type and the
 * provider's UriMatcher patterns together.
 */
package de.quavatra.realtime.app.contentprovider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class StaticMapData implements BaseColumns {

    // Authority of the content provider
    public static final String AUTHORITY =
            "de.quavatra.realtime.app.london.StaticMapData";

    public static final Uri STOP_POINTS_CONTENT_URI = 
            Uri.parse("content://" + AUTHORITY +
                    "/" + StaticMapData.STOP_POINTS_TABLE_NAME);

    public static final Uri BASE_VERSIONS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY +
                    "/" + StaticMapData.BASE_VERSION_TABLE_NAME);

    /**
     * The provider applies this only to stop point queries whose sort order is null or empty. Base
     * version queries pass the caller's order through unchanged.
     */
    public static final String DEFAULT_SORT_ORDER = 
            "name ASC, towards ASC"; // default order for stop points

    /**
     * getType returns the item type for URIs that end in a numeric row id, and the dir type for
     * the bare table URI.
     */
    public static final String STOP_POINT_CONTENT_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." +
                    AUTHORITY + "." + StaticMapData.STOP_POINTS_TABLE_NAME;

    public static final String STOP_POINTS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." +
                    AUTHORITY + "." + StaticMapData.STOP_POINTS_TABLE_NAME;

    public static final String BASE_VERSION_CONTENT_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE +
                    "/vnd." + AUTHORITY + "." + StaticMapData.BASE_VERSION_TABLE_NAME;

    public static final String BASE_VERSIONS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/vnd." + AUTHORITY + "." + StaticMapData.BASE_VERSION_TABLE_NAME;

    public static final String STOP_POINTS_TABLE_NAME = "stop_points";
    public static final String BASE_VERSION_TABLE_NAME = "base_version";

    private static final String FTS_TABLE_NAME = "stop_points_fts";

    // base_version table columns
    public static final String LAST_UPDATE_COLUMN_NAME = "last_update";
    /**
     * Part of the base_version table, which the provider lets callers read and update but never
     * insert into or delete from.
     */
    public static final String UPDATE_IN_PROGRESS_COLUMN_NAME = "update_in_progress";

    // stop_points table columns
    public static final String ID_COLUMN_NAME = "id";
    public static final String LATITUDE_COLUMN_NAME = "latitude";
    public static final String LONGITUDE_COLUMN_NAME = "longitude";
    public static final String STATE_COLUMN_NAME = "state";
    public static final String STOP_POINT_TYPE_COLUMN_NAME = "type";
    public static final String CODE1_COLUMN_NAME = "code1";
    public static final String CODE2_COLUMN_NAME = "code2";
    public static final String NAME_COLUMN_NAME = "name";
    public static final String IS_OBSOLETE_COLUMN_NAME = "is_obsolete";
    public static final String TOWARDS_COLUMN_NAME = "towards";
    public static final String INDICATOR_COLUMN_NAME = "indicator";

    /**
     * This is the SQLite row id that the provider matches against the trailing number of item
     * URIs. It is not the same column as "id", whose text value insert checks for uniqueness.
     */
    public static final String ANDROID_ID_COLUMN_NAME = "_id";

    // URA data columns
    public static final String[] URA_DATA_PROJECTION = new String[]
            {NAME_COLUMN_NAME,
                    ID_COLUMN_NAME,
                    STOP_POINT_TYPE_COLUMN_NAME,
                    CODE1_COLUMN_NAME,
                    CODE2_COLUMN_NAME,
                    TOWARDS_COLUMN_NAME,
                    INDICATOR_COLUMN_NAME,
                    STATE_COLUMN_NAME,
                    LATITUDE_COLUMN_NAME,
                    LONGITUDE_COLUMN_NAME};

    /**
     * Covers the base_version columns listed above plus the name column.
     */
    public static final String[] BASE_VERSION_PROJECTION = new String[]
            {NAME_COLUMN_NAME,
                    LAST_UPDATE_COLUMN_NAME,
                    UPDATE_IN_PROGRESS_COLUMN_NAME};

}

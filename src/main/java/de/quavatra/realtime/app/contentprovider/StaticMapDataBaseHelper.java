package de.quavatra.realtime.app.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import de.quavatra.realtime.app.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt database shipped as the asset DB_NAME. The asset is copied over the live file
 * when that file cannot be opened, or when its stored version is 1 or lower.
 */
public class StaticMapDataBaseHelper extends SQLiteOpenHelper {

    static private final String TAG = StaticMapDataBaseHelper.class.getSimpleName();

    public static final String DB_NAME = "realtime.db";

    /**
     * Opening through super stamps this version into the file. After that, the "<= 1" check in
     * getWritableDatabase no longer recopies it.
     */
    private static final int DB_VERSION = 2;
    private Context context = null;

    private final String dbPath;

    /**
     * The writable database is opened at construction, so any asset copy happens here rather than
     * on the first query.
     */
    StaticMapDataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        if (Log.D) Log.d(TAG, "StaticMapDataBaseHelper() - super was called...");

        dbPath = context.getDatabasePath(DB_NAME).getPath();

        this.context = context;

        if (getWritableDatabase() != null) {
            if (Log.I) Log.i(TAG, "StaticMapDataBaseHelper() - managed to obtain a writable database.");
        } else {
            if (Log.E) Log.e(TAG, "StaticMapDataBaseHelper() - failed to obtain a writable database.");
        }
    }

    /**
     * Opening read-only stands in for an existence check. Any failure, whether a missing file or
     * an unreadable one, counts as absent and leads to a copy.
     */
    private boolean doesDatabaseExist() {
        if (Log.V) Log.v(TAG, "doesDatabaseExist()");

        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            if (Log.W) Log.w(TAG, "doesDatabaseExist() - Database does not exist", e);
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB == null ? false : true;
    }

    /**
     * Overwrites the live file at dbPath with the asset, in 1024-byte chunks. The loop ends when
     * read returns -1 at end of stream.
     */
    private void copyDataBase() throws IOException {

        if (Log.I) Log.i(TAG, "copyDataBase()");
        InputStream myInput = context.getAssets().open(DB_NAME);
        try {
            OutputStream myOutput = new FileOutputStream(
                    context.getDatabasePath(DB_NAME).getPath());
            try {
                if (Log.I) Log.i(TAG,
                        "copyDataBase() - starting copy from APK to live DB.");
                // transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                long size = 0;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                    size += length;
                }

                if (Log.I) Log.i(TAG, "copyDataBase() - Copied over " + size
                        + " bytes from APK to live database.");

                myOutput.flush();
            } finally {
                // Close the streams
                myOutput.close();
            }
        } finally {
            myInput.close();
        }
    }

    /**
     * A failed copy removes the partly written file and throws, so that the caller opens no
     * truncated file and stamps no version into it; the next open copies the asset again.
     */
    private void safeCopyDataBase() {

        if (Log.I) Log.i(TAG, "safeCopyDataBase()");

        try {
            copyDataBase();
        } catch (Exception e) {
            if (Log.E) Log.e(TAG, dbPath + " failed to copy correctly.", e);
            // if there were problems creating the live database there is very little we can do;
            // StaticMapDataContentProvider catches this and creates the database again later
            context.deleteDatabase(DB_NAME);
            throw new SQLiteException(dbPath + " failed to copy correctly.", e);
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {

        if (Log.D) Log.d(TAG, "getWritableDatabase()");

        if (!doesDatabaseExist()) {
            // copy db from assets folder
            try {
                // An empty database is created and closed first. This makes the databases
                // directory and file exist before the FileOutputStream writes into them.
                super.getWritableDatabase().close();
            } catch (Exception e) {
                if (Log.E) Log.e(TAG, "getWritableDatabase() - couldn't create database.", e);
            }

            safeCopyDataBase();
        } else {
            int version = DB_VERSION;
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
                        SQLiteDatabase.OPEN_READONLY);
                try {
                    version = db.getVersion();
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                if (Log.W) Log.w(TAG, "doesDatabaseExist() - Database does not exist", e);
            }
            // Files at version 1 or lower are replaced from the asset, outside the try above so
            // that a failed copy reaches the caller. super.getWritableDatabase then stamps
            // DB_VERSION into them.
            if (version <= 1) {
                if (Log.D) Log.d(TAG,
                        "getWritableDatabase() -  db outdated recopying from APK");
                safeCopyDataBase();
            }
        }
        return super.getWritableDatabase();
    }


    /**
     * Copies only when the file is absent. Unlike getWritableDatabase, it does not check the
     * stored version.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {

        if (Log.V) Log.v(TAG, "getReadableDatabase()");

        if (!doesDatabaseExist()) {
            // copy db from assets folder
            try {
                super.getReadableDatabase().close();
            } catch (Exception e) {
                if (Log.E) Log.e(TAG, "getReadableDatabase() - couldn't create database.", e);
            }

            safeCopyDataBase();
        }
        return super.getReadableDatabase();
    }

    /**
     * No schema is created here, because tables come from the copied asset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Log.I) Log.i(TAG, "onCreate()");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This method can be used to ALTER the schema of the database, to apply changes
        // in the db structure after a software upgrade.
        if (Log.I) Log.i(TAG, "onUpgrade()");
    }
}

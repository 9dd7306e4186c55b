package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.hockeyapp.android.FeedbackManager;

/**
 * Class that provides error reporting to the App developers. It is used by sending a feedback over the HockeyApp SDK.
 */
public class ErrorReporter {
  private static final String TAG = ErrorReporter.class.getSimpleName();

  private Context context = null;

  private final String DISPLAYED_INFORMATION_FILE;
  private final String URA1_FILE;
  private final String URA2_FILE;
  private final String LOGCAT_FILE;
  private final String LOGCAT_ARCHIVE_FILE;
  private final String DATABASES_FILE;
  private final String APPDATA_FILE;

  public ErrorReporter(Context context) {
    if (Log.D) Log.d(TAG, "new ErrorReporter()");

    this.context = context;
    // All files live in the cache directory under fixed names, so each report overwrites the files
    // of the previous one.
    String filePrefix = this.context.getCacheDir().getAbsolutePath();
    DISPLAYED_INFORMATION_FILE = filePrefix + "/displayedInformation.txt";
    URA1_FILE = filePrefix + "/ura1.txt";
    URA2_FILE = filePrefix + "/ura2.txt";
    LOGCAT_FILE = filePrefix + "/logcat.txt";
    LOGCAT_ARCHIVE_FILE = filePrefix + "/logcat.zip";
    DATABASES_FILE = filePrefix + "/databases.zip";
    APPDATA_FILE = filePrefix + "/appdata.zip";
  }

  /**
   * Save debugging data and send it to the App developers. Includes displayed information, URA query and response outputs, Android logcat, Databases. The
   * will be sent via HockeyApp SDK. IMPORTANT NOTE: Be careful which information you add to the error report. Logs may be provided very easily by users.
   * 
   * @param displayedInformation
   *          is a textual representation of the information that is visible on the screen at the moment of error reporting
   * @param ura1
   *          is a textual representation of the information from the first URA query in the trip plan request process
   * @param ura2
   *          is a textual representation of the information from the second URA query in the trip plan request process
   */
  public void reportError(String displayedInformation, String ura1, String ura2) {

    LinkedList<String> files = new LinkedList<String>();

    // Each part is optional. A part that fails to write is logged and left out while the report
    // continues.
    if (displayedInformation != null && !displayedInformation.isEmpty()) {
      try {
        toFile(DISPLAYED_INFORMATION_FILE, displayedInformation);
        files.add(DISPLAYED_INFORMATION_FILE);
      } catch (IOException e) {
        if (Log.E) Log.e(TAG, "reportError() - could not save displayedInformation.txt");
      }
    }

    if (ura1 != null && !ura1.isEmpty()) {
      try {
        toFile(URA1_FILE, ura1);
        files.add(URA1_FILE);
      } catch (IOException e) {
        if (Log.E) Log.e(TAG, "reportError() - could not save ura1.txt");
      }
    }

    if (ura2 != null && !ura2.isEmpty()) {
      try {
        toFile(URA2_FILE, ura2);
        files.add(URA2_FILE);
      } catch (IOException e) {
        if (Log.E) Log.e(TAG, "reportError() - could not save ura2.txt");
      }
    }

    try {
      // The log buffer is initialised on demand when no instance exists yet.
      if (LogCatBuffer.getInstance() == null) {
        LogCatBuffer.init();
      }
      LogCatBuffer.getInstance().toFile(LOGCAT_FILE);
      // Only the zipped log is attached, not the plain text file.
      zipLog();
      files.add(LOGCAT_ARCHIVE_FILE);
    } catch (IOException e) {
      if (Log.E) Log.e(TAG, "reportError() - could not save or zip logcat.txt");
    }

    // Any exception, not just IOException, only leaves databases.zip out of the report.
    try {
      exportZippedDatabases();
      files.add(DATABASES_FILE);
    } catch (Exception e) {
      if (Log.E) Log.e(TAG, "reportError() - could not compile databases.zip");
    }

    // The collected files are bundled into appdata.zip even if the list is empty.
    hockeyFeedback(files);
  }

  /**
   * Writes a content String to a file using the given file path
   */
  private void toFile(String filepath, String content) throws IOException {
    File f = new File(filepath);
    FileOutputStream out = new FileOutputStream(f);
    try {
      out.write(content.getBytes());
    } finally {
      out.close();
    }

    // Read permission is granted to all users, not only the owner. A failure is only logged.
    if (!f.setReadable(true, false)) {
      if (Log.E) Log.e(TAG, "Cannot set file permissions of '" + filepath + "' to globally readable.");
    }
  }

  /**
   * Initializes the action for reporting feedback with HockeyApp
   */
  private void hockeyFeedback(List<String> files) {
    Zipper.zip(files, APPDATA_FILE);
    File f = new File(APPDATA_FILE);
    Uri uri = Uri.fromFile(f);

    FeedbackManager.showFeedbackActivity(context, uri);
  }

  /**
   * Generates information about the application state at the time of error reporting including versions, date and time, platform specifications, etc.
   */
  public String generalInformation(Class<?> invocationClass) {

    String message;

    // Any exception here replaces the whole message, including lines already built. A version
    // lookup failure has its own catch, so it affects only that line.
    try {

      message = "About:\n";
      message += "\tReport generated from: " + invocationClass.getSimpleName() + "\n";
      message += "\tDate of generation: "
          + TimeConversionUtils.convertDateToStringLong(context, Calendar.getInstance(), context.getResources().getString(R.string.date_today)) + "\n";
      message += "\tTime of generation: " + TimeConversionUtils.convertTimeInMillisToString(context, Calendar.getInstance().getTimeInMillis()) + "\n";

      try {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        message += "\tApp Version: " + pInfo.versionName + "\n";
      } catch (Exception e) {
        message += "\tApp Version: error reading app version - " + e.getLocalizedMessage() + "\n";
      }

      StaticMapDataFacadeSync staticMapData = new StaticMapDataFacadeSync(context);
      message += "\tBase Version: " + staticMapData.getBaseVersion() + "\n";
      // The stored timestamp is treated as epoch milliseconds.
      message += "\tLast Base Version Check: " + DateFormat.getDateFormat(context).format(new Date(staticMapData.getTimeStamp())) + " "
          + DateFormat.getTimeFormat(context).format(new Date(staticMapData.getTimeStamp())) + "\n";
      message += "\tOS SDK Version: " + Build.VERSION.SDK_INT + "\n";
      message += "\tDevice Manufacturer: " + Build.MANUFACTURER + "\n";
      message += "\tDevice Name: " + Build.MODEL + "\n";
      message += "\tHardware: " + Build.HARDWARE + "\n";
      message += "\n";

    } catch (Exception e) {
      message = "Exception occurred while querying about information: " + e.getLocalizedMessage() + "\n\n";
    }

    return message;

  }

  /**
   * Zips Database Files and places the archive in the app's cache directory.
   */
  private void exportZippedDatabases() {

    List<String> databasePaths = new ArrayList<String>(2);
    // Both fixed database paths are added whether or not the files exist.
    databasePaths.add(context.getDatabasePath("realtime.db").getPath());
    databasePaths.add(context.getDatabasePath("bookmarks.db").getPath());
    Zipper.zip(databasePaths, DATABASES_FILE);
  }

  /**
   * Zips the log file and place the archive in the app's cache directory.
   */
  private void zipLog() {
    List<String> logPaths = new ArrayList<String>(1);
    logPaths.add(LOGCAT_FILE);
    Zipper.zip(logPaths, LOGCAT_ARCHIVE_FILE);
  }
}

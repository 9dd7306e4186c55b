package de.quavatra.realtime.app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class provides zipping functionality to compress a set of files.
 */
public class Zipper {

  private static final String TAG = Zipper.class.getSimpleName();
  /**
   * 100 * 1024 = 102400 bytes, used both as the read buffer and as the input stream buffer.
   */
  private static final int BUFFER_SIZE_IN_BYTES = 100 * 1024;

  /**
   * Compressing a set of files to the given file path.
   *
   * @param files   List of the given files.
   * @param zipFile Destination path for zip file.
   *
   * @return true if zip is successful, otherwise false is returned.
   */
  public static boolean zip(List<String> files, String zipFile) {
    boolean zipResult = true;
    BufferedInputStream origin = null;
    FileOutputStream zipDestinationFile = null;
    ZipOutputStream zipOutputStream = null;
    try {
      if (Log.I) {
        Log.i(TAG,
            "zip() - Compressing " + files.size() + " file(s) to " + zipFile);
      }

      zipDestinationFile = new FileOutputStream(zipFile);
      zipOutputStream =
          new ZipOutputStream(new BufferedOutputStream(zipDestinationFile));

      byte data[] = new byte[BUFFER_SIZE_IN_BYTES];

      for (int i = 0; i < files.size(); i++) {
        if (Log.V) {
          Log.v("Compress", "Adding: " + files.get(i));
        }
        FileInputStream fileToZipInputStream = new FileInputStream(files.get(i));
        origin = new BufferedInputStream(fileToZipInputStream, BUFFER_SIZE_IN_BYTES);

        // The entry name is the file name without its directory path
        String fileToZip = files.get(i);
        // With no slash, lastIndexOf returns -1 and the whole string is used. Two paths ending in
        // the same file name give equal entry names, which makes putNextEntry throw, so zip
        // returns false.
        int lastSlashIndex = fileToZip.lastIndexOf("/");
        ZipEntry entry = new ZipEntry(fileToZip.substring(lastSlashIndex + 1));
        zipOutputStream.putNextEntry(entry);
        int count;

        while ((count = origin.read(data, 0, BUFFER_SIZE_IN_BYTES)) != -1) {
          zipOutputStream.write(data, 0, count);
        }

        origin.close();
      }

      // Closing writes the zip central directory. Without it the archive cannot be read.
      zipOutputStream.close();

    } catch (Exception e) {
      // Any failure, including a missing input file, ends with false. Whatever was written to
      // zipFile before that is not removed.
      if (Log.E) {
        Log.e(TAG, "zip() - zipping files failed", e);
      }
      zipResult = false;
    } finally {
      closeQuietly(origin);
      closeQuietly(zipOutputStream);
      closeQuietly(zipDestinationFile);
    }

    return zipResult;
  }

  private static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ignored) {
      // Nothing more can be done here.
    }
  }
}

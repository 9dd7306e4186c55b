/*
 * Checks the fine location and send-SMS runtime permissions for an activity and, when asked, opens
 * the system request dialog. Both checks return true only if the permission is already granted. A
 * grant requested here is reported later to the activity's onRequestPermissionsResult with the
 * matching request code.
 */
package de.quavatra.realtime.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    /**
     * Request codes passed to requestPermissions, so the activity can tell the two results apart.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1;
    public static final int REQUEST_SEND_SMS_PERMISSION = 2;

    private static PermissionChecker permissionChecker;

    public static PermissionChecker getInstance() {
        if (permissionChecker == null) {
            permissionChecker = new PermissionChecker();
        }
        return permissionChecker;
    }

    public boolean hasLocationPermission(Activity activity, boolean requestPermissionIfNotYetGranted) {
        boolean hasPermission = false;
        // A null activity yields false without any request.
        if (activity != null) {
            int permissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            } else {
                if (requestPermissionIfNotYetGranted) {
                    // The request is asynchronous, so this call returns false even if the user
                    // then grants the permission.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                }
            }
        }
        return hasPermission;
    }

    public boolean hasSendSmsPermission(Activity activity, boolean requestPermissionIfNotYetGranted) {
        boolean hasPermission = false;
        if (activity != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            } else {
                if (requestPermissionIfNotYetGranted) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS_PERMISSION);
                }
            }
        }
        return hasPermission;
    }
}

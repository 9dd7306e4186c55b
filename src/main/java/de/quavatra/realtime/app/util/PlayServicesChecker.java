/*
 * Reports whether Google Play services can be used on the device, through one lazily created
 * shared instance.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesChecker {

    private static PlayServicesChecker playServicesChecker;

    public static PlayServicesChecker getInstance() {
        if (playServicesChecker == null) {
            playServicesChecker = new PlayServicesChecker();
        }
        return playServicesChecker;
    }

    public boolean isPlayServicesAvailable(Context context) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, such as missing or outdated services, gives false.
        return status == ConnectionResult.SUCCESS;
    }
}

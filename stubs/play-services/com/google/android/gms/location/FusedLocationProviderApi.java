/*
 * Stand-in for Google Play services (com.google.android.gms). The real client library only talks
 * to the Google Play services app, a host program on a device that is not here, so it never
 * connects. This stand-in holds only what the app calls and hands location on to Android's own
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest location known to any enabled provider of the device, or null when none knows
     * one. Throws SecurityException as LocationManager does without the location permission.
     */
    Location getLastLocation(GoogleApiClient client);
}

/*
 * Stand-in for Google Play services (com.google.android.gms). The real client library only talks
 * to the Google Play services app, a host program on a device that is not here, so it never
 * connects. This stand-in holds only what the app calls and hands location on to Android's own
 * LocationManager.
 */
package com.google.android.gms.common.api;

/**
 * A service a GoogleApiClient can be built for. The stand-in has one, LocationServices.API,
 * which needs no set-up.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

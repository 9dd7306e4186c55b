/*
 * Stand-in for Google Play services (com.google.android.gms). The real client library only talks
 * to the Google Play services app, a host program on a device that is not here, so it never
 * connects. This stand-in holds only what the app calls and hands location on to Android's own
 * LocationManager.
 */
package com.google.android.gms.common;

/**
 * The outcome of a connection attempt or availability check.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}

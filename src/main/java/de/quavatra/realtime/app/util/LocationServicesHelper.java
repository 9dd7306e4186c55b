/*
 * Connects a GoogleApiClient with the Location Services API and reports its connection events to
 * one GoogleApiClientListener. On connect it also fetches the last known location and passes it
 * along. setGoogleApiClientListener must be called before createGoogleApiClient, because every
 * callback calls the listener without a null check.
 */
package de.quavatra.realtime.app.util;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.quavatra.realtime.app.application.RealtimeApp;

class LocationServicesHelper {

    private static final String TAG = LocationServicesHelper.class.getSimpleName();
    /**
     * Read when each callback fires rather than when the client is built, so replacing it later
     * redirects events from a client that is already connecting.
     */
    private GoogleApiClientListener googleApiClientListener;
    private GoogleApiClient googleApiClient;

    void setGoogleApiClientListener(GoogleApiClientListener googleApiClientListener) {
        this.googleApiClientListener = googleApiClientListener;
    }

    void createGoogleApiClient() {
        // The client is built on the application object returned by RealtimeApp.getRealtimeApp(),
        // not an Activity. Each call replaces the stored client with a new one.
        googleApiClient = new GoogleApiClient.Builder(RealtimeApp.getRealtimeApp())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    public void onConnected(Bundle bundle) {
                        android.location.Location location = null;
                        try {
                            // getLastLocation may return null when no fix is known, and the
                            // listener receives that null as is. If location permission is
                            // missing, a SecurityException is thrown and the listener's
                            // onConnected is called with a null location.
                            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                        } catch (SecurityException e) {
                            if (Log.D) Log.d(TAG, "getCurrentPosition() with SecurityException: " + e);
                        }
                        // The listener receives the connection bundle together with the location,
                        // so it needs no client access of its own.
                        googleApiClientListener.onConnected(bundle, location);
                    }


                    public void onConnectionSuspended(int i) {
                        googleApiClientListener.onConnectionSuspended(i);
                    }

                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        googleApiClientListener.onConnectionFailed(connectionResult);
                    }
                })
                .build();
        // connect() returns before the connection completes, so results arrive only through the
        // callbacks above.
        googleApiClient.connect();
    }

    public interface GoogleApiClientListener {
        void onConnected(Bundle bundle, Location location);

        void onConnectionSuspended(int i);

        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }
}

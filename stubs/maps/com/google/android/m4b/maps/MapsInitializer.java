/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * The stand-in needs no set-up, so this always succeeds.
     *
     * @return 0 (ConnectionResult.SUCCESS)
     */
    public static int initialize(Context context) {
        return 0;
    }
}

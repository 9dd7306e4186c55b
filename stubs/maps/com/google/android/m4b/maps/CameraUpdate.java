/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory. It is worked out when a map applies it, against the
 * map's camera and view size at that moment.
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}

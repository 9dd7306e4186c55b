/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps;

/**
 * Web-Mercator arithmetic of the stand-in. World coordinates x and y run from 0 to 1, x eastwards
 * from longitude -180 and y southwards from the northern edge (latitude about 85.05). At zoom z the
 * world is 256 dp * 2^z wide.
 */
final class WebMercator {

    static final double TILE_SIZE_DP = 256.0;

    private WebMercator() {
    }

    /** The width of the world in pixels. */
    static double worldSize(double zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2.0, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
        return Math.max(0.0, Math.min(1.0, y));
    }

    /** Not wrapped: x outside 0..1 gives a longitude outside -180..180. */
    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        y = Math.max(0.0, Math.min(1.0, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}

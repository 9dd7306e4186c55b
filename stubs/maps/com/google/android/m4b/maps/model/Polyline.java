/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline on a map, made by GoogleMap.addPolyline. Equal only to itself.
 */
public final class Polyline {

    private List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
    }

    /** A copy; changing it does not change the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}

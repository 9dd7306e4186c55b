/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps.model;

import java.util.List;

/**
 * A marker on a map, made by GoogleMap.addMarker. Equal only to itself.
 */
public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /**
     * @param mapMarkers the markers of the map this one is on; GoogleMap adds it there, and
     *                   remove() takes it out.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        // The stand-in draws no info window to show it in.
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        // The stand-in draws no info window; the app shows its own panel.
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}

/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.VisibleRegion;

/**
 * The map's view on the earth for the camera and view size of the moment GoogleMap.getProjection
 * was called. Flat Web-Mercator: the bearing turns the view, the tilt is not taken into account.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = WebMercator.worldSize(camera.zoom, density);
        double centreX = WebMercator.x(camera.target.longitude) * world;
        double centreY = WebMercator.y(camera.target.latitude) * world;
        double halfWidth = widthPx / 2.0;
        double halfHeight = heightPx / 2.0;

        // Corners as world x (not wrapped) and y, in the order farLeft, farRight, nearLeft, nearRight.
        double[][] screenOffsets = {
                {-halfWidth, -halfHeight}, {halfWidth, -halfHeight},
                {-halfWidth, halfHeight}, {halfWidth, halfHeight}};
        double bearing = Math.toRadians(camera.bearing);
        double cos = Math.cos(bearing);
        double sin = Math.sin(bearing);
        double[] cornerX = new double[4];
        double[] cornerY = new double[4];
        for (int i = 0; i < 4; i++) {
            double dx = screenOffsets[i][0];
            double dy = screenOffsets[i][1];
            cornerX[i] = (centreX + dx * cos - dy * sin) / world;
            cornerY[i] = (centreY + dx * sin + dy * cos) / world;
        }

        LatLng[] corners = new LatLng[4];
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            corners[i] = new LatLng(WebMercator.latitude(cornerY[i]), WebMercator.longitude(cornerX[i]));
            minX = Math.min(minX, cornerX[i]);
            maxX = Math.max(maxX, cornerX[i]);
            minY = Math.min(minY, cornerY[i]);
            maxY = Math.max(maxY, cornerY[i]);
        }

        double west;
        double east;
        if (maxX - minX >= 1.0) {
            // The view shows the whole width of the world.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = WebMercator.longitude(minX);
            east = WebMercator.longitude(maxX);
        }
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(WebMercator.latitude(maxY), west),
                new LatLng(WebMercator.latitude(minY), east));
        return new VisibleRegion(corners[2], corners[3], corners[0], corners[1], bounds);
    }
}

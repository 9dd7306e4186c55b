/*
 * Mutable holder for map settings: a default latitude and longitude for the map centre, plus a
 * nested block of Android-specific zoom levels. Each value is read and written only through its
 * plain getter and setter, with no checks. Unset doubles stay 0.0, and the android block stays
 * null until setAndroid is called.
 */
package de.quavatra.realtime.app.util.configuration;

public class MapConfig implements ConfigEntity {
    private double defaultLatitude;
    private double defaultLongitude;

    /**
     * Null until setAndroid is called, so callers of getAndroid must handle a missing block.
     */
    private AndroidMapConfig android;

    public double getDefaultLatitude() {
        return defaultLatitude;
    }

    public void setDefaultLatitude(double defaultLatitude) {
        this.defaultLatitude = defaultLatitude;
    }

    public double getDefaultLongitude() {
        return defaultLongitude;
    }

    public void setDefaultLongitude(double defaultLongitude) {
        this.defaultLongitude = defaultLongitude;
    }

    public AndroidMapConfig getAndroid() {
        return android;
    }

    public void setAndroid(AndroidMapConfig android) {
        this.android = android;
    }

    /**
     * Groups three zoom values: the default, one for location detail and a marker threshold. They
     * are stored as given, with no range or ordering check between them.
     */
    public static class AndroidMapConfig implements ConfigEntity {
        private double defaultZoom;
        private double locationDetailZoom;
        private double markerThresholdZoom;

        public double getDefaultZoom() {
            return defaultZoom;
        }

        public void setDefaultZoom(double defaultZoom) {
            this.defaultZoom = defaultZoom;
        }

        public double getMarkerThresholdZoom() {
            return markerThresholdZoom;
        }

        public void setMarkerThresholdZoom(double markerThresholdZoom) {
            this.markerThresholdZoom = markerThresholdZoom;
        }

        public double getLocationDetailZoom() {
            return locationDetailZoom;
        }

        public void setLocationDetailZoom(double locationDetailZoom) {
            this.locationDetailZoom = locationDetailZoom;
        }
    }
}

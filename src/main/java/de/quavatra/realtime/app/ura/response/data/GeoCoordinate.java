/*
 * A latitude and longitude pair: the no-argument constructor leaves both at the Double.MAX_VALUE
 * marker, the other sets them, and equals compares both values on top of the superclass fields.
 */
package de.quavatra.realtime.app.ura.response.data;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A point given by latitude and longitude, as in route geometries and journey queries.
 */
public class GeoCoordinate extends UraResponseEntity {

    /**
     * Double.MAX_VALUE until set, as in Location.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;

    public GeoCoordinate() {

    }

    /**
     * No range check is made, so any double, including values outside valid degrees, is stored as
     * given.
     */
    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        GeoCoordinate geoCoordinate = (GeoCoordinate) other;

        // EqualsBuilder compares doubles by their bit patterns, so NaN equals NaN while 0.0 and
        // -0.0 differ, and two unset coordinates of the same class match when their superclass
        // fields agree.
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(getLatitude(), geoCoordinate.getLatitude())
                .append(getLongitude(), geoCoordinate.getLongitude())
                .isEquals();
    }

}

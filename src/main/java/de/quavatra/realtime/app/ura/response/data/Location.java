/*
 * A geographic point whose latitude and longitude both start at Double.MAX_VALUE until set.
 * getDescription renders the pair as text, and hashCode and equals both depend on the two
 * coordinates; hashCode reads them through the getters, so a subclass that overrides the getters,
 * such as MyLocation, changes the hash.
 */
package de.quavatra.realtime.app.ura.response.data;

import de.quavatra.realtime.app.util.HashUtils;
import de.quavatra.realtime.app.util.Log;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Location extends UraResponseEntity {

    private static final String TAG = Location.class.getName();
    
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;

    public Location() {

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
    
    
    /**
     * Each coordinate is rounded to five decimals in the JVM default locale, so 52.520008 and
     * 13.404954 give "52.52001, 13.40495" in an English locale and "52,52001, 13,40495" in a
     * German one.
     */
    public String getDescription() {
        return String.format(Locale.getDefault(),"%.5f",getLatitude()) + ", " + String.format(Locale.getDefault(),"%.5f", getLongitude());
    }

    
    @Override
    public int hashCode() {
        if (Log.V) {
            Log.v(TAG, "hashCode()");
        }

        // Latitude is folded into HashUtils.INITIAL_HASH_CODE first, then longitude into that
        // result.
        return HashUtils.calcHashCode(
                HashUtils.calcHashCode(HashUtils.INITIAL_HASH_CODE, getLatitude()),
                getLongitude()
        );
    }


    @Override
    public boolean equals(Object other) {
        if (Log.V) {
            Log.v(TAG, "equals()");
        }

        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        Location location = (Location) other;

        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(latitude, location.latitude)
                .append(longitude, location.longitude)
                .isEquals();
    }

}

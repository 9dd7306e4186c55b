/*
 * A Location that sets its type to "MyLocation" and always reports 0.0 for latitude and longitude,
 * whatever is stored. Any two instances are equal, since equals checks only the runtime class.
 */
package de.quavatra.realtime.app.ura.response.data;

public class MyLocation extends Location {

    public MyLocation() {
        super.setType(MyLocation.class.getSimpleName());
    }

    @Override
    public double getLatitude() {
        return 0.0;
    }

    @Override
    public double getLongitude() {
        return 0.0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        return true;
    }

}

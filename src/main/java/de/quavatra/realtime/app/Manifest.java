/*
 * Holds one permission name constant, a string scoped under this app's package.
 */
package de.quavatra.realtime.app;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="de.quavatra.realtime.app.london.permission.MAPS_RECEIVE";
    }
}

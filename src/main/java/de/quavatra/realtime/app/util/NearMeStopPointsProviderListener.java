package de.quavatra.realtime.app.util;

/**
 * Receives the results of a {@link NearMeStopPointsProvider}: the state of the location search
 * and the changes of its list of near stops, as indices into that list.
 */
public interface NearMeStopPointsProviderListener {

    void onReceiveStopPoint();

    void onNoStopPointsFound();

    void onLocationOutsideArea();

    void onFailWithNoLocationPermission();

    void onLocationPermissionAvailable();

    void onFailWithNoLocation();

    /**
     * The distance to the stop at index has changed.
     */
    void locationChanged(int index);

    void addStopPoint(int index);

    void moveStopPoint(int fromIndex, int toIndex);

    void removeStopPoint(int index);
}

package de.quavatra.realtime.app.model.nearme;

/**
 * Told by a {@link NearMeStopPointSection} when its departures cannot be fetched.
 */
public interface NearMeStopPointSectionListener {

    void onFailWithoutUraServer();

    void onFailWithoutInternetConnection();
}

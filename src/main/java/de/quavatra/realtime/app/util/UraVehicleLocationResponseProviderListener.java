package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.response.UraVehicleLocationResponse;

/**
 * Receives the changes of the vehicle positions a {@link UraVehicleLocationResponseProvider}
 * keeps.
 */
public interface UraVehicleLocationResponseProviderListener {

    void onUpdateData();

    void removeEntry(UraVehicleLocationResponse item);

    void onFailGettingResponse();

    void onFailWithUnknownException(Exception e);

    void onFailWithoutUraServer();

    void onFailWithoutInternetConnection();
}

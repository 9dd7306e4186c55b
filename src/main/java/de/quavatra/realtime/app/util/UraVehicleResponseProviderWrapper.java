/*
 * Adapts UraVehicleLocationResponseProvider for a caller that only wants the vehicle messages of
 * one stop, reducing every kind of failure to a single callback. startGettingData builds a new
 * provider each time and registers itself as its listener; stopGettingData stops that provider and
 * detaches, so it needs a preceding startGettingData.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.ura.response.UraVehicleLocationResponse;
import de.quavatra.realtime.app.ura.response.UraVehicleMessageResponse;

import java.util.List;

public class UraVehicleResponseProviderWrapper implements
        UraVehicleLocationResponseProviderListener {

    private UraVehicleResponseProviderWrapperListener listener;

    private final Context context;

    private final String stopId;

    private UraVehicleLocationResponseProvider provider;

    public UraVehicleResponseProviderWrapper(Context context, String stopId) {
        this.context = context;
        this.stopId = stopId;
    }

    public void setListener(
            UraVehicleResponseProviderWrapperListener newListener) {
        listener = newListener;
    }

    public void startGettingData() {
        provider = new UraVehicleLocationResponseProvider(context);
        provider.setListener(this);
        // The stop id fixed at construction is used for every start.
        provider.startServerUpdates(stopId);
    }

    public void stopGettingData() {
        provider.stopServerUpdates();
        provider.setListener(null);
    }

    @Override
    public void onUpdateData() {
        // Passes on the message list, not the locations; the listener must be set before data
        // arrives.
        listener.onReceivedVehiclesData(provider.msgPredictions);
    }

    @Override
    public void removeEntry(UraVehicleLocationResponse item) {
        // we do nothing, as there is no data sets to remove from.
    }

    @Override
    public void onFailGettingResponse() {
        // All four failure callbacks collapse into the same onFailedReceivingVehiclesData.
        listener.onFailedReceivingVehiclesData();
    }

    @Override
    public void onFailWithUnknownException(Exception e) {
        listener.onFailedReceivingVehiclesData();
    }

    @Override
    public void onFailWithoutUraServer() {
        listener.onFailedReceivingVehiclesData();
    }

    @Override
    public void onFailWithoutInternetConnection() {
        listener.onFailedReceivingVehiclesData();
    }

    public interface UraVehicleResponseProviderWrapperListener {
        public void onReceivedVehiclesData(
                List<UraVehicleMessageResponse> messages);

        public void onFailedReceivingVehiclesData();
    }
}

package de.quavatra.realtime.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.quavatra.realtime.app.service.StaticMapDataBaseUpdater.UpdaterState;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterFacade;
import de.quavatra.realtime.app.util.configuration.Configuration;
import uraserver.UraServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the URA server stand-in on a free loopback port for a test and points the app's configuration at it,
 * as the developer setting "URA URL" does.
 */
public class UraTestServer extends ExternalResource {

    private final File data;
    private UraServer server;

    public UraTestServer() {
        this(new File("stubs/ura-server/network.json"));
    }

    /**
     * Serves another data file of the stand-in.
     */
    public UraTestServer(File data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        server = UraServer.start(0, data);
        Configuration.getConfiguration().getServer().setUrl(url());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * The server address in the form the configuration keeps it, without protocol.
     */
    public String url() {
        return "localhost:" + server.getPort() + "/ura";
    }

    /**
     * Runs the main looper until the condition holds; the replies of the server arrive on other threads.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A GPS fix at the coordinates, taken now.
     */
    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Grants the location permissions and makes a fix at the coordinates the device's last known location, where
     * the app reads it; returns the location manager, which later fixes go through.
     */
    public static LocationManager placeDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
        return locationManager;
    }

    /**
     * Runs the app's own static data update against the server, which fills the stop database, and returns the
     * states the updater went through, up to FINISHED or FAILED.
     */
    public static List<UpdaterState> updateStopData() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        final List<UpdaterState> states = new ArrayList<>();
        StaticMapDataBaseUpdaterFacade.getFacade().addStaticMapDataBaseUpdaterListener(
                new StaticMapDataBaseUpdaterFacade.StaticMapDataBaseUpdaterListener() {
                    @Override
                    public void onServiceStateChanged(UpdaterState state) {
                        states.add(state);
                    }
                });
        StaticMapDataBaseUpdaterFacade.getFacade().startDataUpdate();
        idleUntil(() -> states.contains(UpdaterState.FINISHED) || states.contains(UpdaterState.FAILED));
        return states;
    }
}

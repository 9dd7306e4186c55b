/*
 * Runs Configuration.initConfig on a fresh singleton and checks how the customer file and the
 * stored preference change the result. Before each test the application's configuration is saved
 * and the private static field is cleared through reflection, and afterwards it is put back, so
 * later tests see the configuration the app built. One test feeds a customer file through a
 * ContextWrapper whose Resources answer only the customer_config id with the given JSON. The other
 * stores a server URL in the default preferences before initConfig reads them.
 */
package de.quavatra.realtime.app.util.configuration;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import de.quavatra.realtime.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Configuration.initConfig as RealtimeApp.onCreate calls it, on a fresh singleton: RealtimeApp has already run it once
 * for this test's application, and it runs only while no configuration exists.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private Application app;
    /**
     * The configuration RealtimeApp built, kept here so that restoreConfiguration can put it back.
     */
    private Configuration appConfiguration;

    @Before
    public void forgetConfiguration() throws Exception {
        app = RuntimeEnvironment.getApplication();
        appConfiguration = Configuration.getConfiguration();
        // Clearing the field lets initConfig run again, since it builds a configuration only while
        // none exists.
        setSingleton(null);
    }

    @After
    public void restoreConfiguration() throws Exception {
        setSingleton(appConfiguration);
    }

    @Test
    public void customerConfigOverridesItsKeysAndMergesModalitiesByName() {
        // The app's customer_config.json is {}; the customer file of another build comes through the resources.
        Configuration.initConfig(withCustomerConfig("{\"server\": {\"polling\": {\"intervalInS\": 45}},"
                + " \"modalities\": [{\"name\": \"bus\", \"color\": \"#00FF00\"},"
                + " {\"name\": \"ferry\", \"color\": \"#123456\"}]}"));

        ServerConfig server = Configuration.getConfiguration().getServer();
        // The customer file's interval replaces the default, while isEnabled and the URL, which
        // the file leaves out, keep their values.
        assertEquals(45, server.getPolling().getIntervalInS());
        assertTrue(server.getPolling().isEnabled());
        assertEquals("http://localhost:18080/ura", server.getUraServerFullUrl());

        assertEquals(Color.parseColor("#00FF00"), Configuration.getColorForSubModality(app, "bus"));
        // bus keeps its imageSrc from the base entry, so merging by name replaces only the keys
        // the customer entry gives.
        assertEquals("bus", Configuration.getConfiguration().getModalitiesLookup().get("bus").getImageSrc());
        assertEquals(Color.parseColor("#123456"), Configuration.getColorForSubModality(app, "ferry"));
        // rail is not in the customer file and keeps its base colour; ferry exists only in the
        // customer file and is added.
        assertEquals(Color.parseColor("#00782A"), Configuration.getColorForSubModality(app, "rail"));
    }

    @Test
    public void storedServerUrlReplacesTheConfiguredOne() {
        // commit writes synchronously, so the value is in place before initConfig reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_ura_url", "localhost:9999/other").commit();

        Configuration.initConfig(app);

        assertEquals("http://localhost:9999/other", Configuration.getConfiguration().getServer().getUraServerFullUrl());
    }

    /** The application, its resources answering R.raw.customer_config with the given text. */
    private Context withCustomerConfig(final String json) {
        Resources base = app.getResources();
        // A Resources sharing the app's assets, metrics and configuration, so every id other than
        // customer_config resolves as usual through super.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return id == R.raw.customer_config ? new ByteArrayInputStream(json.getBytes()) : super.openRawResource(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static void setSingleton(Configuration configuration) throws Exception {
        // The private static field behind getConfiguration; set(null, ...) writes it because the
        // field is static.
        Field field = Configuration.class.getDeclaredField("configuration");
        field.setAccessible(true);
        field.set(null, configuration);
    }
}

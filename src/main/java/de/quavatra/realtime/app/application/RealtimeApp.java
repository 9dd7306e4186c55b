/*
 * Application entry point that keeps a static reference to itself, sets up the app-wide singletons
 * and wires presenters to them at startup. attachBaseContext installs multidex before onCreate
 * runs. onCreate then stores the instance, initialises configuration, bookmarks, journey-update,
 * instruction-presenter and map-database-updater singletons, and optionally adds a logcat buffer
 * for error reports. Only after that are the presenters registered as listeners and delegates on
 * those singletons. It also holds one Volley request queue, created lazily and shared by callers
 * of addToRequestQueue.
 */
package de.quavatra.realtime.app.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.quavatra.realtime.app.delegate.AlternativesPresenter;
import de.quavatra.realtime.app.delegate.CommunicationDisruptionPresenter;
import de.quavatra.realtime.app.delegate.FullScreenInstructionPresenter;
import de.quavatra.realtime.app.delegate.InstructionPresenterManager;
import de.quavatra.realtime.app.delegate.JourneyDisruptionPresenter;
import de.quavatra.realtime.app.delegate.NotificationInstructionPresenter;
import de.quavatra.realtime.app.delegate.StaticDataBaseUpdaterNotificationPresenter;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.StaticMapDataBaseUpdaterFacade;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.LogCatBuffer;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class RealtimeApp extends Application {

    /**
     * Returns the instance stored in onCreate; before onCreate has run it returns null.
     */
    public static RealtimeApp getRealtimeApp() {
        return realtimeApp;
    }

    /* private static members (with logging tag) */

    private static final String TAG = RealtimeApp.class.getName();
    private static RealtimeApp realtimeApp;

    /* private members */

    private RequestQueue requestQueue;

    /* override Application methods */

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.D) Log.d(TAG, "onCreate()");

        // Assigned first, so getRealtimeApp already returns this object during the rest of
        // startup.
        realtimeApp = this;

        // Must run before the register methods below, which fetch these singletons through
        // getFacade and getDelegateManager. It must also run before the Configuration read on the
        // next statement.
        initializeAppSingletons();

        // When error reporting is enabled in the configuration, a LogCatBuffer is attached as a
        // Log extension, so log output is also collected in that buffer.
        if (Configuration.getConfiguration().getDebugging().isErrorReportingEnabled()) {
            Log.addExtension(TAG, LogCatBuffer.init());
        }

        registerJourneyUpdateListeners();
        registerJourneyInstructionDelegates();
        registerStaticDataBaseUpdaterDelegates();
    }

    /* private (internal helper) methods */

    private void initializeAppSingletons() {
        if (Log.D) Log.d(TAG, "initializeAppSingletons()");

        Configuration.initConfig(this);
        BookmarksManager.initManager(this);
        JourneyUpdateServiceFacade.initFacade(this);
        InstructionPresenterManager.initDelegateManager(this);
        StaticMapDataBaseUpdaterFacade.initFacade(this);
    }

    private void registerJourneyUpdateListeners() {
        if (Log.D) Log.d(TAG, "registerJourneyUpdateListeners()");

        // Each of these three presenters is registered for journey updates of every UUID, not of
        // one journey.
        JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListenerForAllUuids(new AlternativesPresenter(this));
        JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListenerForAllUuids(new JourneyDisruptionPresenter(this));
        JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListenerForAllUuids(new CommunicationDisruptionPresenter(this));
    }

    private void registerJourneyInstructionDelegates() {
        if (Log.D) Log.d(TAG, "registerJourneyInstructionDelegates()");

        // The notification presenter and the full-screen presenter are both added as instruction
        // delegates to the same manager.
        InstructionPresenterManager.getDelegateManager()
                .addDelegate(new NotificationInstructionPresenter(this));
        InstructionPresenterManager.getDelegateManager()
                .addDelegate(new FullScreenInstructionPresenter(this));
    }

    private void registerStaticDataBaseUpdaterDelegates() {
        if (Log.D) Log.d(TAG, "registerStaticDataBaseUpdaterDelegates()");

        StaticMapDataBaseUpdaterFacade.getFacade()
                .addStaticMapDataBaseUpdaterListener(new StaticDataBaseUpdaterNotificationPresenter(this));
    }

    /* override (enable multidex) Application code */

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so multidex is installed before any code in
        // onCreate runs.
        super.attachBaseContext(base);
        installMultidex();
    }

    public void installMultidex() {
        try {
            // A RuntimeException here is rethrown so startup stops at the real cause.
            MultiDex.install(this);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public RequestQueue getRequestQueue() {
        // Created on the first call with the application context and reused afterwards, so every
        // request shares one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> screenRequest, String tag) {
        if (Log.D) Log.d(TAG, "addToRequestQueue()");

        // A null or empty tag is replaced by the class TAG, so every request carries a tag that
        // Volley can use when cancelling requests by tag.
        screenRequest.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(screenRequest);
    }
}

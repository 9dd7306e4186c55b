/*
 * Runs the journey tracking as a foreground Android service that keeps each bookmarked journey's
 * live state and pushes changes to bound clients. Clients talk to it through a Messenger whose
 * incoming message handler runs on a private background looper and calls back into this class to
 * add, remove or stop. A JourneyUpdaterCollection fetches server updates, and its listeners route
 * each result into a private handler that updates bookmarks and the per-journey state cache,
 * notifies clients and then calls updateAll. updateAll marks outdated or broken journeys invalid,
 * picks the active journey as the valid one with the earliest start, and recomputes its next
 * instruction. A Runnable posted on the background looper refreshes that instruction again when it
 * expires.
 */
package de.quavatra.realtime.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.PowerManager;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.delegate.DefaultNotificationFactory;
import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.JourneyBookmark;
import de.quavatra.realtime.app.model.JourneyInstructionFactory;
import de.quavatra.realtime.app.model.bookmarks.BookmarksManager;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.util.JourneyUpdaterCollection;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.CrashManager;

public class JourneyUpdateService extends Service
    implements JourneyUpdateServiceIncomingMessageHandler.JourneyUpdateServiceIncomingMessageDelegate {

    private static final String TAG = JourneyUpdateService.class.getName();

    private static final long HALF_SECOND_IN_MILLIS = 500;

    /**
     * Wraps the incoming message handler; onBind returns its binder, so every client call arrives
     * as a message on serviceLooper.
     */
    private Messenger messenger;

    /**
     * Handler on serviceLooper; it posts and cancels the per-journey instruction refresh
     * Runnables.
     */
    private Handler serviceLooperHandler;
    private Looper serviceLooper;

    /**
     * Fans each event out to the bound clients; every fire* call in this class goes through it.
     */
    private JourneyUpdateServiceClient clients;

    private JourneyUpdaterCollection updaters;

    private PowerManager.WakeLock wakeLock = null;

    private BookmarksManager bookmarksManager;

    /**
     * Per-journey state keyed by journey uuid; it is a ConcurrentHashMap because updater
     * callbacks, looper messages and posted Runnables all read and change it, and onDestroy
     * removes entries while iterating its key set.
     */
    private final Map<String, JourneyUpdateServiceJourneyState> journeyStateCache
        = new ConcurrentHashMap<String, JourneyUpdateServiceJourneyState>();

    /**
     * Uuid of the valid journey with the earliest start time, or null when there is none;
     * recomputed on every updateAll.
     */
    private String activeJourneyUuid;

    @Override
    public void onCreate() {
        if (Log.D) {
            Log.d(TAG, "onCreate()");
        }

        // The foreground notification is posted before any other setup.
        startForeground();

        // Must come before the message handler is built, because that handler is bound to
        // serviceLooper.
        createServiceEventLoop();

        clients = new JourneyUpdateServiceClient();

        JourneyUpdateServiceIncomingMessageHandler handler =
            new JourneyUpdateServiceIncomingMessageHandler(serviceLooper, this, clients);

        messenger = new Messenger(handler);

        updaters = new JourneyUpdaterCollection(this);
        // Listeners are attached before initializeWithBookmarks starts server updates, so no early
        // result is missed.
        updaters.addUpdateListener(updateListener);
        updaters.addAlternativesListener(alternativesListener);
        updaters.setAutoRestart(true);

        bookmarksManager = BookmarksManager.getManager();

        initializeWithBookmarks();

        registerCrashManager();
    }

    private void startForeground() {
        if (Log.D) {
            Log.d(TAG, "startForeground()");
        }

        startForeground(
            R.id.journey_update_service_notification,
            DefaultNotificationFactory.createDefaultNotification(this));
    }

    /**
     * Starts a background-priority HandlerThread once and builds serviceLooperHandler on its
     * looper. If serviceLooper already exists nothing happens; if getLooper returns null, which
     * HandlerThread does when the thread is not alive, only an error is logged and
     * serviceLooperHandler stays unset.
     */
    private void createServiceEventLoop() {
        if (Log.D) {
            Log.d(TAG, "createServiceEventLoop()");
        }

        if (serviceLooper == null) {
            HandlerThread thread = new HandlerThread(
                JourneyUpdateService.class.getSimpleName(),
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

            thread.start();

            serviceLooper = thread.getLooper();

            if (serviceLooper != null) {
                serviceLooperHandler = new Handler(serviceLooper);
            } else {
                if (Log.E) {
                    Log.e(TAG, "createServiceEventLoop()");
                }
            }
        }
    }

    /**
     * Registers every bookmarked journey with the updaters, fills the state cache, and only then
     * starts server updates. The cache must be filled first because its final updateAll chooses
     * the active journey from the cache.
     */
    private void initializeWithBookmarks() {
        if (Log.D) {
            Log.d(TAG, "initializeWithBookmarks()");
        }

        initializeUpdatersWithBookmarks();
        initializeJourneyStateCacheWithBookmarks();

        updaters.startServerUpdates();
    }

    private void initializeUpdatersWithBookmarks() {
        if (Log.D) {
            Log.d(TAG, "initializeUpdatersWithBookmarks()");
        }

        for (JourneyBookmark bookmark : bookmarksManager.getJourneys()) {
            updaters.registerJourney(bookmark.journey);
        }
    }

    /**
     * Each bookmark gets a fresh state object keyed by the bookmark uuid; a second bookmark with
     * the same uuid replaces the first entry.
     */
    private void initializeJourneyStateCacheWithBookmarks() {
        if (Log.D) {
            Log.d(TAG, "initializeJourneyStateCacheWithBookmarks()");
        }

        for (JourneyBookmark bookmark : bookmarksManager.getJourneys()) {
            journeyStateCache.put(bookmark.getUuid(), new JourneyUpdateServiceJourneyState(bookmark.journey));
        }

        // Picks the active journey and computes its first instruction before any server data
        // arrives.
        updateAll();
    }

    private void registerCrashManager() {
        if (!"YOUR_HOCKEYAPP_APP_ID".isEmpty()) {
            try {
                CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
            } catch (IllegalArgumentException e) {
                // HockeyApp takes only a 32-digit hex app id; the placeholder leaves crash reports off.
                Log.w(TAG, "registerCrashManager() - " + e.getMessage());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.V) {
            Log.v(TAG, "onBind()");
        }

        // A partial wake lock keeps the CPU running while a client is bound. It is released in
        // stopService or onDestroy.
        acquireWakeLock();

        return messenger.getBinder();
    }

    /**
     * Creates a new partial wake lock on each call and stores it in wakeLock, then acquires it.
     */
    private void acquireWakeLock() {
        if (Log.V) {
            Log.v(TAG, "acquireWakeLock()");
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        wakeLock.acquire();
    }

    /**
     * Shutdown runs in dependency order: server updates stop and listeners detach first, so no
     * update callback runs mid-teardown. Journeys are unregistered next, while
     * serviceLooperHandler can still cancel their pending Runnables. Only then does the looper
     * quit, and the wake lock and notification are released last.
     */
    @Override
    public void onDestroy() {
        if (Log.D) {
            Log.d(TAG, "onDestroy()");
        }

        updaters.stopServerUpdates();

        updaters.removeUpdateListener(updateListener);
        updaters.removeAlternativesListener(alternativesListener);

        // Iterating keySet while unregisterJourney removes entries works because ConcurrentHashMap
        // iterators tolerate concurrent removal.
        for (String uuid : journeyStateCache.keySet()) {
            unregisterJourney(uuid);
        }

        serviceLooper.quit();
        serviceLooper = null;

        releaseWakeLock();

        stopForeground();
    }

    private void stopForeground() {
        if (Log.D) {
            Log.d(TAG, "stopForeground()");
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public void onJourneyAdded(final JourneyWrapper journeyWrapper) {
        if (Log.D) {
            Log.d(TAG, "onJourneyAdded() - uuid: " + journeyWrapper.getUuid());
        }

        // A uuid that is already cached is ignored, so a duplicate add neither re-registers the
        // journey nor triggers updateAll.
        if (!journeyStateCache.containsKey(journeyWrapper.getUuid())) {
            registerJourney(journeyWrapper);
            updateAll();
        }
    }

    private void registerJourney(final JourneyWrapper journeyWrapper) {
        if (Log.D) {
            Log.d(TAG, "registerJourney() - uuid: " + journeyWrapper.getUuid());
        }

        journeyStateCache.put(journeyWrapper.getUuid(), new JourneyUpdateServiceJourneyState(journeyWrapper));
        updaters.registerJourney(journeyWrapper);
    }

    @Override
    public void onJourneyRemoved(final String uuid) {
        if (Log.D) {
            Log.d(TAG, "onJourneyRemoved() - uuid: " + uuid);
        }

        unregisterJourney(uuid);
        updateAll();
    }

    /**
     * Cancels the journey's pending instruction refresh, drops it from the updaters and removes
     * its cache entry. A uuid that is not cached still reaches updaters.unregisterJourney, and the
     * remove is then a no-op.
     */
    private void unregisterJourney(String uuid) {
        if (Log.D) {
            Log.d(TAG, "unregisterJourney() - uuid: " + uuid);
        }

        if (journeyStateCache.get(uuid) != null && journeyStateCache.get(uuid).getUpdateNextInstructionRunnable() != null) {
            serviceLooperHandler.removeCallbacks(journeyStateCache.get(uuid).getUpdateNextInstructionRunnable());
        }

        updaters.unregisterJourney(uuid);
        journeyStateCache.remove(uuid);
    }

    @Override
    public void stopService() {
        if (Log.V) {
            Log.v(TAG, "stopService()");
        }

        clients.fireServiceStop();

        releaseWakeLock();
        stopSelf();
    }

    /**
     * If no client ever bound, wakeLock is null and isHeld throws a NullPointerException; as a
     * RuntimeException it is caught and logged, like any release failure.
     */
    private void releaseWakeLock() {
        if (Log.V) {
            Log.v(TAG, "releaseWakeLock()");
        }

        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException e) {
            if (Log.E) {
                Log.e(TAG, "releaseWakeLock() ", e);
            }
        }
    }

    private void onBeginJourneyUpdate(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onBeginJourneyUpdate() - journey.uuid: " + journey.getUuid());
        }

        clients.fireBeginJourneyUpdate(journey);

        updateAll();
    }

    /**
     * Stores the new data in the bookmark and, if the journey is still cached, in its state,
     * before clients are told and the active journey and instruction are recomputed.
     */
    private void onJourneyUpdateReceived(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdate() - journey.uuid: " + journey.getUuid());
        }

        bookmarksManager.updateJourneyData(journey);

        // update journey in state cache
        if (journeyStateCache.get(journey.getUuid()) != null) {
            journeyStateCache.get(journey.getUuid()).setJourneyWrapper(journey);
        }

        clients.fireJourneyUpdateReceived(journey);
        updateAll();
    }

    private void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailWithoutUraServer() - journey.uuid: " + journey.getUuid());
        }

        clients.fireJourneyUpdateFailWithoutUraServer(journey);
        updateAll();
    }

    /**
     * Even an empty update is written to the bookmark and the state, so later instructions are
     * built from the latest data.
     */
    private void onReceiveEmptyJourneyUpdate(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onEmptyJourneyUpdate() - journey.uuid: " + journey.getUuid());
        }

        bookmarksManager.updateJourneyData(journey);

        // update journey in state cache
        JourneyUpdateServiceJourneyState journeyState = journeyStateCache.get(journey.getUuid());
        if (journeyState != null) {
            journeyState.setJourneyWrapper(journey);
        }

        clients.fireReceiveEmptyJourneyUpdate(journey);
        updateAll();
    }

    private void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection() - journey.uuid: " + journey.getUuid());
        }

        clients.fireJourneyUpdateFailWithoutInternetConnection(journey);
        updateAll();
    }

    private void onJourneyUpdateFailUnknownCause(JourneyWrapper journey, Exception e) {
        if (Log.W) {
            Log.w(TAG, "onJourneyUpdateFailUnknownCause() - journey.uuid: " + journey.getUuid(), e);
        }

        clients.fireJourneyUpdateFailUnknownCause(journey);
        updateAll();
    }

    private void onJourneyUpdateFailGettingPredictions(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailGettingPredictions() - journey.uuid: " + journey.getUuid());
        }

        clients.fireJourneyUpdateFailGettingPredictions(journey);
        updateAll();
    }

    /**
     * Updates stored data and recomputes without sending any client event.
     */
    private void onFinishProcessingJourneyUpdate(JourneyWrapper journey) {
        if (Log.V) {
            Log.v(TAG, "onFinishProcessingJourneyUpdate() - journey.uuid: " + journey.getUuid());
        }

        bookmarksManager.updateJourneyData(journey);

        // update journey in state cache
        JourneyUpdateServiceJourneyState journeyState = journeyStateCache.get(journey.getUuid());
        if (journeyState != null) {
            journeyState.setJourneyWrapper(journey);
        }

        updateAll();
    }

    /**
     * Only forwards alternatives to clients; it does not call updateAll, so the active journey is
     * not recomputed here.
     */
    private void onAlternativesResultReceived(JourneyWrapper originalJourney, JourneyWrapperResults alternatives) {
        if (Log.V) {
            Log.v(TAG, "onJourneyAlternativesUpdate() - journey.uuid: " + originalJourney.getUuid());
        }

        clients.fireAlternativesResultReceived(originalJourney, alternatives);
    }

    /**
     * The order matters: invalid journeys are marked first so they cannot become active, and
     * instructions are computed only for the journey just chosen.
     */
    private void updateAll() {
        if (Log.V) {
            Log.v(TAG, "updateAll()");
        }

        removeInvalidJourneys();
        updateActiveJourney();
        updateNextInstructions();
    }

    /**
     * Checks every journey not yet marked invalid. A Disturbed or UnknownId status triggers a
     * client event and removal. An outdated journey is removed only once its stored next
     * instruction is DONE. removeJourney sets the invalid flag that this loop checks, so the flag
     * is what keeps a journey from being reported twice.
     */
    private void removeInvalidJourneys() {
        if (Log.V) {
            Log.v(TAG, "removeInvalidJourneys()");
        }

        for (JourneyUpdateServiceJourneyState journeyState : journeyStateCache.values()) {
            if (!journeyState.isInvalid()) {
                boolean journeyStatusDisturbed =
                    journeyState.getJourneyWrapper().getStatus() == Journey.Status.Disturbed;
                boolean journeyStatusUnknownId =
                    journeyState.getJourneyWrapper().getStatus() == Journey.Status.UnknownId;
                boolean journeyOutdated = isJourneyOutdated(journeyState.getJourneyWrapper().getJourney());
                // an outdated journey is removed only once its last instruction is reached
                boolean journeyDoneWithoutHadValidInstruction =
                    journeyState.getNextInstruction() != null &&
                        journeyState.getNextInstruction().getType() == JourneyInstruction.JourneyInstructionType.DONE;

                if (journeyStatusDisturbed) {
                    clients.fireJourneyDisturbedStatus(journeyState.getJourneyWrapper());
                }
                if (journeyStatusUnknownId) {
                    clients.fireJourneyUnknownIdStatus(journeyState.getJourneyWrapper());
                }

                if (journeyStatusDisturbed
                    || journeyStatusUnknownId
                    || (journeyOutdated && journeyDoneWithoutHadValidInstruction)) {
                    removeJourney(journeyState.getJourneyWrapper().getUuid());
                }
            }
        }
    }

    /**
     * A journey is outdated once now reaches its end time plus the configured threshold; a null
     * journey counts as outdated. Example: end 1,000,000 ms and threshold 60 s give a limit of
     * 1,060,000 ms. At now = 1,059,999 ms it is not outdated, and at 1,060,000 ms it is, because
     * the comparison is strict.
     */
    private boolean isJourneyOutdated(Journey journey) {
        boolean journeyOutdated = true;
        if (journey != null) {
            int journeyRemoveThresholdTimeInS =
                Configuration.getConfiguration().getNavigation().getJourneyRemoveThresholdTimeInS();

            journeyOutdated = journey.getEndTimeInUnixEpochMillis() + TimeUnit.SECONDS.toMillis(
                journeyRemoveThresholdTimeInS) > Calendar.getInstance().getTimeInMillis() ? false : true;
        }

        return journeyOutdated;
    }

    /**
     * A change is reported only when the chosen uuid differs from the previous one. When no
     * journey is chosen, null is fired on every call, even if it was already null.
     */
    private void updateActiveJourney() {
        if (Log.V) {
            Log.v(TAG, "updateActiveJourney()");
        }

        final String oldActiveJourneyUuid = activeJourneyUuid;

        activeJourneyUuid = findJourneyUuidWithEarliestStartTime();

        if (activeJourneyUuid == null) {
            clients.fireActiveJourneyChanged(null);
        } else {
            if (!activeJourneyUuid.equals(oldActiveJourneyUuid)) {
                clients.fireActiveJourneyChanged(journeyStateCache.get(activeJourneyUuid).getJourneyWrapper());
            }
        }
    }

    /**
     * Linear scan of valid journeys. The strict less-than keeps the first journey seen on a tie,
     * and ConcurrentHashMap iteration order is unspecified, so which tied journey wins is not
     * fixed. An empty or all-invalid cache returns null.
     */
    private String findJourneyUuidWithEarliestStartTime() {
        if (Log.V) {
            Log.v(TAG, "findJourneyUuidWithEarliestStartTime()");
        }

        String uuid = null;
        long startTime = Long.MAX_VALUE;

        for (JourneyUpdateServiceJourneyState journeyState : journeyStateCache.values()) {
            if (!journeyState.isInvalid()) {
                if (journeyState.getJourneyWrapper().getStartTimeInUnixEpochMillis() < startTime) {
                    startTime = journeyState.getJourneyWrapper().getStartTimeInUnixEpochMillis();
                    uuid = journeyState.getJourneyWrapper().getUuid();
                }
            }
        }

        return uuid;
    }

    private void updateNextInstructions() {
        if (Log.V) {
            Log.v(TAG, "updateNextInstructions()");
        }

        // The containsKey check covers an active uuid whose entry was removed by another thread
        // after the selection step.
        if (activeJourneyUuid != null && journeyStateCache.containsKey(activeJourneyUuid)) {
            updateNextInstructionForJourneyState(journeyStateCache.get(activeJourneyUuid));
        }
    }

    /**
     * Posted on serviceLooperHandler, so the refresh runs on the service's background thread. Each
     * journey state holds one instance, which lets the same object be cancelled later.
     */
    class UpdateNextInstructionForJourneyStateRunnable implements Runnable {
        private final JourneyUpdateServiceJourneyState journeyState;

        UpdateNextInstructionForJourneyStateRunnable(final JourneyUpdateServiceJourneyState journeyState) {
            this.journeyState = journeyState;
        }

        @Override
        public void run() {
            if (Log.V) {
                Log.v(TAG, "run()");
            }
            updateNextInstructionForJourneyState(journeyState);
        }
    }

    /**
     * Builds the instruction for the current time, stores it and reschedules the refresh before
     * notifying clients. Clients hear only about an instruction that differs from the old one,
     * timestamps included. When the journey is outdated, updateAll runs again with the new
     * instruction already stored, so removeInvalidJourneys can see a DONE instruction.
     */
    private void updateNextInstructionForJourneyState(
        final JourneyUpdateServiceJourneyState journeyState) {

        if (Log.V) {
            Log.v(TAG, "updateNextInstructionForJourneyState()");
        }

        JourneyInstruction old = journeyState.getNextInstruction();
        JourneyInstruction current =
            JourneyInstructionFactory.createNextInstructionForJourney(journeyState.getJourneyWrapper(), System.currentTimeMillis());

        journeyState.setNextInstruction(current);

        scheduleNextInstructionUpdateForJourneyState(journeyState);

        boolean newInstruction = !current.equalsIncludingTimeStamps(old);

        current.setNewInstruction(newInstruction);
        if (newInstruction) {
            clients.fireNextInstructionUpdated(current);
        }

        if (isJourneyOutdated(current.getJourney().getJourney())) {
            updateAll();
        }
    }

    /**
     * Keeps one Runnable per journey state: an existing one is cancelled and reused, otherwise a
     * new one is created and stored, so there is at most one pending refresh per journey.
     */
    private void scheduleNextInstructionUpdateForJourneyState(
        JourneyUpdateServiceJourneyState journeyState) {

        if (Log.V) {
            Log.v(TAG, "scheduleNextInstructionUpdateForJourneyState");
        }

        if (journeyState.getUpdateNextInstructionRunnable() != null) {
            serviceLooperHandler.removeCallbacks(journeyState.getUpdateNextInstructionRunnable());
        } else {
            journeyState.setUpdateNextInstructionRunnable(
                new UpdateNextInstructionForJourneyStateRunnable(journeyState));
        }

        // update next instruction right when it expires (or in 0.5s if it is already expired)
        long expirationDelay = Math.max(HALF_SECOND_IN_MILLIS,
            journeyState.getNextInstruction().getExpireTimeInUnixEpochMillis() - System.currentTimeMillis());

        serviceLooperHandler.postDelayed(journeyState.getUpdateNextInstructionRunnable(), expirationDelay);
    }

    private JourneyWrapper getActiveJourney() {
        if (Log.V) {
            Log.v(TAG, "getActiveJourney()");
        }

        return activeJourneyUuid != null ? journeyStateCache.get(activeJourneyUuid).getJourneyWrapper() : null;
    }

    /**
     * Flags the cached state invalid and deletes the bookmark. The cache entry and the updater
     * registration stay in place; only onJourneyRemoved or onDestroy unregister them.
     */
    private void removeJourney(String uuid) {
        if (Log.D) {
            Log.d(TAG, "removeJourney() - uuid: " + uuid);
        }

        JourneyUpdateServiceJourneyState journeyState = journeyStateCache.get(uuid);
        if (journeyState != null) {
            // mark this journey as invalid
            journeyState.setInvalid(true);
        }

        // removes the bookmark
        bookmarksManager.removeJourney(uuid);
    }

    /**
     * Adapts each updater callback to the private handler of the same purpose on the service
     * instance.
     */
    private final JourneyUpdaterCollection.JourneyUpdaterCollectionUpdateListener updateListener =
        new JourneyUpdaterCollection.JourneyUpdaterCollectionUpdateListener() {

            @Override
            public void onBeginJourneyUpdate(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onBeginJourneyUpdate()");
                }

                JourneyUpdateService.this.onBeginJourneyUpdate(journey);
            }

            @Override
            public void onJourneyUpdateReceived(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyUpdate()");
                }

                JourneyUpdateService.this.onJourneyUpdateReceived(journey);
            }

            @Override
            public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyUpdateFailWithoutUraServer()");
                }

                JourneyUpdateService.this.onJourneyUpdateFailWithoutUraServer(journey);
            }

            @Override
            public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection()");
                }

                JourneyUpdateService.this.onJourneyUpdateFailWithoutInternetConnection(journey);
            }

            @Override
            public void onJourneyUpdateFailUnknownCause(JourneyWrapper journey, Exception e) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyUpdateFailUnknownCause()");
                }

                JourneyUpdateService.this.onJourneyUpdateFailUnknownCause(journey, e);
            }

            @Override
            public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyUpdateFailGettingPredictions()");
                }

                JourneyUpdateService.this.onJourneyUpdateFailGettingPredictions(journey);
            }

            @Override
            public void onReceiveEmptyJourneyUpdate(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onEmptyJourneyUpdate()");
                }

                JourneyUpdateService.this.onReceiveEmptyJourneyUpdate(journey);
            }

            @Override
            public void onFinishProcessingJourneyUpdate(JourneyWrapper journey) {
                if (Log.V) {
                    Log.v(TAG, "onFinishProcessingJourneyUpdate()");
                }

                JourneyUpdateService.this.onFinishProcessingJourneyUpdate(journey);
            }
        };

    /**
     * Adapts the alternatives callback to onAlternativesResultReceived.
     */
    private final JourneyUpdaterCollection.JourneyUpdaterCollectionAlternativesListener alternativesListener =
        new JourneyUpdaterCollection.JourneyUpdaterCollectionAlternativesListener() {

            @Override
            public void onAlternativesResultReceived(JourneyWrapper journey, JourneyWrapperResults journeyResults) {
                if (Log.V) {
                    Log.v(TAG, "onJourneyAlternativesUpdate()");
                }

                JourneyUpdateService.this.onAlternativesResultReceived(journey, journeyResults);
            }
        };
}

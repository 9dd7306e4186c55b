/*
 * Delivers a tick carrying the current wall-clock time to registered listeners about once per
 * second, through one lazily created shared instance. The tick runs on a Handler and is scheduled
 * when the first listener joins an empty list. It is cancelled when removing a listener leaves the
 * list empty, or when stopHeartBeat is called. Listeners are called in the order they were added,
 * on the handler's thread.
 */
package de.quavatra.realtime.app.util;

import android.os.Handler;

import java.util.ArrayList;

/**
 * This class (a singleton) generates a HeartBeat every second. This can be used by any class of the app
 * to add a listener to this HeartBeatGenerator
 */
public class HeartBeatGenerator {

    private static final String TAG = HeartBeatGenerator.class.getName();
    private static final long HEART_BEAT_INTERVAL_IN_MILLIS = 1000;

    private static HeartBeatGenerator heartBeatGenerator;

    /**
     * Handler() binds to the Looper of the thread that first calls getHeartBeatGenerator, so that
     * thread must have a Looper, and all ticks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself after notifying listeners, so each gap is one second plus the time the
     * listeners take; the first tick comes one second after startHeartBeat.
     */
    private Runnable fireHeartBeatRunnable = new Runnable() {
        public void run() {
            if (Log.V) {
                Log.v(TAG, "run()");
            }
            fireHeartBeat(System.currentTimeMillis());
            handler.postDelayed(this, HEART_BEAT_INTERVAL_IN_MILLIS);
        }
    };

    private ArrayList<HeartBeatListener> listeners;

    private HeartBeatGenerator() {
        if (Log.D) {
            Log.d(TAG, "new HeartBeatGenerator()");
        }
        listeners = new ArrayList<>();
    }

    public static HeartBeatGenerator getHeartBeatGenerator() {
        if (Log.D) {
            Log.d(TAG, "getHeartBeatGenerator()");
        }
        if (heartBeatGenerator == null) {
            heartBeatGenerator = new HeartBeatGenerator();
        }
        return heartBeatGenerator;
    }

    public void addListener(HeartBeatListener listener) {
        if (Log.D) {
            Log.d(TAG, "addListener()");
        }
        // Checked before the add, so scheduling happens only on the step from empty to non-empty.
        // Adding the same listener twice gives it two calls per tick.
        if (listeners.isEmpty()) {
            startHeartBeat();
        }
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void startHeartBeat() {
        if (Log.D) {
            Log.d(TAG, "startHeartBeat()");
        }
        handler.postDelayed(fireHeartBeatRunnable, HEART_BEAT_INTERVAL_IN_MILLIS);
    }

    public void removeListener(HeartBeatListener listener) {
        if (Log.D) {
            Log.d(TAG, "removeListener()");
        }
        // Removes only the first occurrence of a listener that was added more than once.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stopHeartBeat();
        }
    }

    /**
     * Can be called while listeners remain; the tick then stays stopped until the list empties and
     * a listener is added again.
     */
    public void stopHeartBeat() {
        if (Log.D) {
            Log.d(TAG, "stopHeartBeat()");
        }
        handler.removeCallbacks(fireHeartBeatRunnable);
    }

    private void fireHeartBeat(long time) {
        if (Log.V) {
            Log.v(TAG, "fireHeartBeat()");
        }
        // Listeners must not add or remove listeners inside onHeartBeat, because the list is being
        // iterated.
        for (HeartBeatListener listener : listeners) {
            listener.onHeartBeat(time);
        }
    }

    public interface HeartBeatListener {
        public void onHeartBeat(long time);
    }
}

/*
 * Binds the app side to the journey update service through two Messengers and relays events in
 * both directions. When Android reports the connection, the binder is wrapped as
 * toServiceMessenger. A register message carrying toClientMessenger is then sent so the service
 * can reply, queued requests are flushed, and the listener is told. Requests such as journey
 * added, journey removed and stop are queued and sent at once if a service Messenger exists;
 * otherwise they wait for the next connection. Replies arrive on toClientMessenger, whose handler
 * calls the delegate methods here, and each is forwarded to the listener when one is set.
 */
package de.quavatra.realtime.app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JourneyUpdateServiceConnection implements ServiceConnection,
        JourneyUpdateServiceOutgoingMessageHandler.JourneyUpdateServiceOutgoingMessageDelegate {

    private static final String TAG = JourneyUpdateServiceConnection.class.getName();

    /**
     * Callbacks for the UI side; apart from onServiceConnected they mirror the service events,
     * with onServiceStop reached through onServerStop.
     */
    public interface JourneyUpdateServiceConnectionListener {
        void onServiceConnected();

        void onBeginJourneyUpdate(JourneyWrapper journeyWrapper);

        void onJourneyUpdateReceived(JourneyWrapper journeyWrapper);

        void onReceiveEmptyJourneyUpdate(JourneyWrapper journeyWrapper);

        void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journeyWrapper);

        void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journeyWrapper);

        void onJourneyUpdateFailUnknownCause(JourneyWrapper journeyWrapper);

        void onJourneyUpdateFailGettingPredictions(JourneyWrapper journeyWrapper);

        void onAlternativesResultReceived(JourneyWrapper journeyWrapper, JourneyWrapperResults journeyWrappers);

        void onActiveJourneyChanged(JourneyWrapper activeJourneyWrapper);

        void onNextInstructionUpdated(JourneyInstruction nextInstruction);

        void onJourneyDisturbedStatus(JourneyWrapper journeyWrapper);

        void onJourneyUnknownIdStatus(JourneyWrapper journeyWrapper);

        void onServiceStop();
    }

    /**
     * Receives messages from the service; its handler is given this object as its delegate, so
     * incoming events land in the overridden methods below. It is created once and kept across
     * reconnects, so the same reply address is registered each time.
     */
    private final Messenger toClientMessenger = new Messenger(new JourneyUpdateServiceOutgoingMessageHandler(this));

    /**
     * Null before the first connection, after onServiceDisconnected and after notifyUnbind; while
     * null, requests accumulate in the queue.
     */
    private Messenger toServiceMessenger;

    /**
     * Pending requests, oldest first; the concurrent queue lets enqueueing and flushing work
     * without extra locking.
     */
    private final Queue<Message> toServiceMessageQueue = new ConcurrentLinkedQueue<Message>();

    /**
     * May be null for forwarded events, which are then dropped, but onServiceConnected calls it
     * unchecked, so it must be set before the connection is established.
     */
    private JourneyUpdateServiceConnectionListener listener;

    public void setListener(JourneyUpdateServiceConnectionListener listener) {
        if (Log.V) {
            Log.v(TAG, "setListener()");
        }
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (Log.D) {
            Log.d(TAG, "onServiceConnected()");
        }
        // Must be assigned before registering, because registration and the flush that follows
        // both send through it.
        toServiceMessenger = new Messenger(service);
        registerAsClientWithService();
        // The listener is told only after registration and flushing, so requests it issues in
        // response are sent directly rather than queued.
        listener.onServiceConnected();
    }

    private void registerAsClientWithService() {
        if (Log.D) {
            Log.d(TAG, "registerAsClientWithService()");
        }
        // On a fresh connection the register message goes out before any queued request, so the
        // service learns where to send replies first.
        final Message message = JourneyUpdateServiceIncomingMessageHandler.newRegisterClientMessage(toClientMessenger);
        try {
            toServiceMessenger.send(message);
        }
        catch (RemoteException e) {
            if (Log.E) {
                Log.e(TAG, "onJourneyAdded() - Cannot send message to service.", e);
            }
        }
        catch (NullPointerException e) {
            if (Log.W) {
                Log.w(TAG, "onJourneyAdded() - Messenger is null!", e);
            }
        }
        // Flushes requests queued while disconnected, in their original order.
        sendMessagesToServer();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (Log.W) {
            Log.w(TAG, "onServiceDisconnected()");
        }
        // Only the outgoing side is cleared; the listener and queue are kept, so later requests
        // queue until a new onServiceConnected.
        toServiceMessenger = null;
    }

    /**
     * Additions carry the whole wrapper, while removals below carry only the uuid string.
     */
    public void onJourneyAdded(JourneyWrapper journeyWrapper) {
        if (Log.D) {
            Log.d(TAG, "onJourneyAdded() - journeyUuid: " + journeyWrapper.getUuid());
        }
        enqueueServiceMessage(JourneyUpdateServiceIncomingMessageHandler.newOnJourneyAddedMessage(journeyWrapper));
    }

    public void onJourneyRemoved(String journeyUuid) {
        if (Log.D) {
            Log.d(TAG, "onJourneyRemoved() - journeyUuid: " + journeyUuid);
        }
        enqueueServiceMessage(JourneyUpdateServiceIncomingMessageHandler.newOnJourneyRemovedMessage(journeyUuid));
    }

    /**
     * Stopping is requested as an ordinary queued message, so it is sent after any earlier request
     * still waiting.
     */
    public void stopService() {
        if (Log.V) {
            Log.v(TAG, "stopService()");
        }
        enqueueServiceMessage(JourneyUpdateServiceIncomingMessageHandler.newStopServiceMessage());
    }

    /**
     * Clears the messenger the same way onServiceDisconnected does, so nothing is sent after
     * unbinding; messages queued afterwards wait for a new connection.
     */
    public void notifyUnbind() {
        if (Log.V) {
            Log.v(TAG, "notifyUnbind()");
        }
        this.toServiceMessenger = null;
    }

    private void enqueueServiceMessage(Message message) {
        if (Log.D) {
            Log.d(TAG, "enqueueServiceMessage()");
        }
        // Appending before flushing keeps send order equal to call order even when a backlog
        // exists.
        toServiceMessageQueue.add(message);
        sendMessagesToServer();
    }

    private void sendMessagesToServer() {
        if (Log.D) {
            Log.d(TAG, "sendMessagesToServer()");
        }
        // Nothing leaves the queue while no messenger is set, so queued requests survive a
        // disconnect.
        if (toServiceMessenger != null) {
            while (!toServiceMessageQueue.isEmpty()) {
                Message message = toServiceMessageQueue.poll();
                sendMessageToServer(message);
            }
        }
    }

    private void sendMessageToServer(Message message) {
        if (Log.D) {
            Log.d(TAG, "sendMessageToServer()");
        }
        try {
            // The message has already been polled, so a RemoteException here is logged and the
            // loop moves on to the next message without retrying.
            toServiceMessenger.send(message);
        }
        catch (RemoteException e) {
            if (Log.E) {
                Log.e(TAG, "sendMessageToServer() - Cannot send message.", e);
            }
        }
    }

    /**
     * Each forwarded event below is ignored when no listener is set, so events arriving before
     * setListener, or after it was given null, are dropped without error.
     */
    @Override
    public void onBeginJourneyUpdate(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onBeginJourneyUpdate()");
        }
        if (listener != null) {
            listener.onBeginJourneyUpdate(journeyWrapper);
        }
    }

    @Override
    public void onJourneyUpdateReceived(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdate()");
        }
        if (listener != null) {
            listener.onJourneyUpdateReceived(journeyWrapper);
        }

    }

    @Override
    public void onReceiveEmptyJourneyUpdate(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onEmptyJourneyUpdate()");
        }
        if (listener != null) {
            listener.onReceiveEmptyJourneyUpdate(journeyWrapper);
        }
    }

    @Override
    public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailWithoutUraServer()");
        }
        if (listener != null) {
            listener.onJourneyUpdateFailWithoutUraServer(journeyWrapper);
        }

    }

    @Override
    public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection()");
        }
        if (listener != null) {
            listener.onJourneyUpdateFailWithoutInternetConnection(journeyWrapper);
        }

    }

    @Override
    public void onJourneyUpdateFailUnknownCause(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailUnknownCause()");
        }
        if (listener != null) {
            listener.onJourneyUpdateFailUnknownCause(journeyWrapper);
        }

    }

    @Override
    public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyUpdateFailGettingPredictions()");
        }
        if (listener != null) {
            listener.onJourneyUpdateFailGettingPredictions(journeyWrapper);
        }

    }

    /**
     * The journey and its alternatives are passed on unchanged in a single call.
     */
    @Override
    public void onAlternativesResultReceived(JourneyWrapper journeyWrapper, JourneyWrapperResults journeyWrappers) {
        if (Log.V) {
            Log.v(TAG, "onJourneyAlternativesUpdate()");
        }
        if (listener != null) {
            listener.onAlternativesResultReceived(journeyWrapper, journeyWrappers);
        }

    }

    @Override
    public void onActiveJourneyChanged(JourneyWrapper activeJourneyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onChangeActiveJourney()");
        }
        if (listener != null) {
            listener.onActiveJourneyChanged(activeJourneyWrapper);
        }
    }

    @Override
    public void onNextInstructionUpdated(JourneyInstruction nextInstruction) {
        if (Log.V) {
            Log.v(TAG, "onNextInstructionUpdate()");
        }
        if (listener != null) {
            listener.onNextInstructionUpdated(nextInstruction);
        }
    }

    @Override
    public void onJourneyDisturbedStatus(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyStatusDisturbed()");
        }
        if (listener != null) {
            listener.onJourneyDisturbedStatus(journeyWrapper);
        }
    }

    @Override
    public void onJourneyUnknownIdStatus(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "onJourneyStatusUnknownId()");
        }
        if (listener != null) {
            listener.onJourneyUnknownIdStatus(journeyWrapper);
        }
    }

    /**
     * The delegate's onServerStop maps to the listener's onServiceStop; apart from this rename,
     * each override here passes its argument to the same-named listener method.
     */
    @Override
    public void onServerStop() {
        if (Log.V) {
            Log.v(TAG, "onServerStop()");
        }
        if (listener != null) {
            listener.onServiceStop();
        }
    }
}

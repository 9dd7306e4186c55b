/*
 * Buffers notifications for one bound client and delivers them through that client's Messenger.
 * Each fire method builds an Android Message with a static factory on
 * JourneyUpdateServiceOutgoingMessageHandler and hands it to fireMessage, which appends it to a
 * queue and then tries to flush at once. Flushing happens only while a client Messenger is set.
 * Events raised before a client registers, or after the messenger is cleared with null, wait in
 * the queue and are delivered in order by the next setClientMessenger call with a non-null
 * messenger.
 */
package de.quavatra.realtime.app.service;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JourneyUpdateServiceClient {
    private static final String TAG = JourneyUpdateServiceClient.class.getName();

    /**
     * Holds messages not yet delivered, oldest first; the concurrent queue lets fire calls and
     * flushes add and poll without external locking.
     */
    private final Queue<Message> toClientMessageQueue = new ConcurrentLinkedQueue<Message>();

    /**
     * Current destination; null means no client is attached and messages stay queued.
     */
    private Messenger clientMessenger;

    /**
     * Returns true only when the stored messenger changes: current A with new A gives false, A
     * with null gives true, null with null gives false. Equality uses Messenger.equals rather than
     * identity.
     */
    public boolean setClientMessenger(Messenger clientMessenger) {
        if (Log.V) {
            Log.v(TAG, "setClientMessenger()");
        }
        boolean modified = false;
        if ((clientMessenger == null && this.clientMessenger != null) || (clientMessenger != null && !clientMessenger
                .equals(this.clientMessenger))) {
            modified = true;
        }
        if (modified) {
            this.clientMessenger = clientMessenger;
        }
        // Flushes even when nothing changed, so calling this again with the same messenger still
        // delivers anything queued; with a null messenger the flush sends nothing.
        sendMessagesToClient();

        return modified;
    }

    /**
     * Each fire method follows this pattern, with only the message factory differing;
     * journeyWrapper must be non-null when verbose logging is on, because its uuid is read for the
     * log line.
     */
    public void fireBeginJourneyUpdate(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireBeginJourneyUpdate() - journeyWrapper.uuid: " + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnBeginJourneyUpdateMessage(journeyWrapper));
    }

    public void fireJourneyUpdateReceived(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyUpdateReceived() - journeyWrapper.uuid: " + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnJourneyUpdateReceivedMessage(journeyWrapper));
    }

    public void fireReceiveEmptyJourneyUpdate(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireReceiveEmptyJourneyUpdate() - journeyWrapper.uuid: " + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnReceiveEmptyJourneyUpdateMessage(journeyWrapper));
    }

    public void fireJourneyUpdateFailWithoutUraServer(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyUpdateFailWithoutUraServer() - journeyWrapper.uuid: " + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler
                .newOnJourneyUpdateFailWithoutUraServerMessage(journeyWrapper));
    }

    public void fireJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyUpdateFailWithoutInternetConnection() - journeyWrapper.uuid: "
                    + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler
                .newOnJourneyUpdateFailWithoutInternetConnectionMessage(journeyWrapper));
    }

    public void fireJourneyUpdateFailUnknownCause(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyUpdateFailUnknownCause() - journeyWrapper.uuid: " + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler
                .newOnJourneyUpdateFailUnknownCauseMessage(journeyWrapper));
    }

    public void fireJourneyUpdateFailGettingPredictions(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyUpdateFailGettingPredictions() - journeyWrapper.uuid: " + journeyWrapper.getUuid());
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler
                .newOnJourneyUpdateFailGettingPredictionsMessage(journeyWrapper));
    }

    /**
     * The journey and its alternative results travel together in a single message.
     */
    public void fireAlternativesResultReceived(JourneyWrapper journeyWrapper, JourneyWrapperResults journeyWrappers) {
        if (Log.V) {
            Log.v(TAG, "fireAlternativesResultReceived()");
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnAlternativesResultReceivedMessage(journeyWrapper,
                journeyWrappers));
    }

    public void fireActiveJourneyChanged(JourneyWrapper activeJourneyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireActiveJourneyChanged()");
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnActiveJourneyChangedMessage(activeJourneyWrapper));
    }

    public void fireNextInstructionUpdated(JourneyInstruction nextInstruction) {
        if (Log.V) {
            Log.v(TAG, "fireNextInstructionUpdated()");
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnNextInstructionUpdatedMessage(nextInstruction));
    }

    public void fireJourneyDisturbedStatus(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyDisturbedStatus()");
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnJourneyDisturbedStatusMessage(journeyWrapper));
    }

    public void fireJourneyUnknownIdStatus(JourneyWrapper journeyWrapper) {
        if (Log.V) {
            Log.v(TAG, "fireJourneyUnknownIdStatus()");
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnJourneyUnknownIdStatusMessage(journeyWrapper));
    }

    /**
     * The stop notice is queued like any other event, so it reaches the client after every message
     * fired before it.
     */
    public void fireServiceStop() {
        if (Log.V) {
            Log.v(TAG, "fireServiceStop()");
        }
        fireMessage(JourneyUpdateServiceOutgoingMessageHandler.newOnServiceStopMessage());
    }

    /**
     * Enqueueing before flushing keeps ordering: a new message always goes behind older
     * undelivered ones instead of overtaking them.
     */
    private void fireMessage(Message message) {
        if (Log.V) {
            Log.v(TAG, "fireMessage()");
        }
        enqueueClientMessage(message);
        sendMessagesToClient();
    }

    private void enqueueClientMessage(Message message) {
        if (Log.V) {
            Log.v(TAG, "enqueueClientMessage()");
        }
        toClientMessageQueue.add(message);
    }

    private void sendMessagesToClient() {
        if (Log.V) {
            Log.v(TAG, "sendMessagesToClient()");
        }
        if (clientMessenger != null) {
            // Drains until empty, so one flush also delivers any backlog left from periods when no
            // messenger was set.
            while (!toClientMessageQueue.isEmpty()) {
                Message message = toClientMessageQueue.poll();
                sendMessageToClient(message);
            }
        }
    }

    /**
     * The message has already been polled from the queue, so if send throws RemoteException it is
     * only logged and is not delivered again.
     */
    private void sendMessageToClient(Message message) {
        try {
            clientMessenger.send(message);
        }
        catch (RemoteException e) {
            if (Log.E) {
                Log.e(TAG, "fireMessage() - message could not be sent.", e);
            }
        }
    }

}

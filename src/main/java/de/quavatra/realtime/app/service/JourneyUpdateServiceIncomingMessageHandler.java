/*
 * Builds and dispatches the Messages exchanged with the journey update service. Static factories
 * create Messages tagged with a what code. For journey events they also attach a Bundle carrying a
 * JourneyWrapper or a UUID string. handleMessage runs on the Looper given to the constructor and
 * switches on that code. It forwards add, remove and stop requests to the delegate, while register
 * and unregister requests change the messenger held by the shared JourneyUpdateServiceClient.
 * Factories and handler depend on the same what codes and Bundle keys, so both are defined here.
 */
package de.quavatra.realtime.app.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;

public class JourneyUpdateServiceIncomingMessageHandler extends Handler {

	private final static String TAG = JourneyUpdateServiceIncomingMessageHandler.class.getName();

	/**
	 * What codes come from generated resource ids, so each is distinct and no two switch cases in
	 * handleMessage can collide.
	 */
	private final static int MESSAGE_ON_JOURNEY_ADDED = R.id.msg_on_journey_added;
	private final static int MESSAGE_ON_JOURNEY_REMOVED = R.id.msg_on_journey_removed;
	private final static int MESSAGE_REGISTER_CLIENT = R.id.msg_register_client;
	private final static int MESSAGE_UNREGISTER_CLIENT = R.id.msg_unregister_client;
	private final static int MESSAGE_STOP_SERVICE = R.id.msg_stop_service;

	/**
	 * Keys are prefixed with the full class name to keep them apart from other keys that might
	 * share the Bundle.
	 */
	private final static String JOURNEY_UUID_KEY = TAG + ".JOURNEY_UUID_KEY";
	private final static String JOURNEY_WRAPPER_KEY = TAG + ".JOURNEY_WRAPPER_KEY";

	/**
	 * The delegate may be null; every delegate call below is guarded and the event is then
	 * dropped. clients is used without a null check, so register and unregister need it set.
	 */
	private final JourneyUpdateServiceIncomingMessageDelegate delegate;
	private final JourneyUpdateServiceClient clients;

	/**
	 * The caller's Messenger goes into replyTo so registerClient can store it as the reply
	 * channel. Returns null only if Message.obtain yields no message.
	 */
	public static Message newRegisterClientMessage(Messenger replyTo) {
		if (Log.D) {
			Log.d(TAG, "newRegisterClientMessage()");
		}

		Message message = null;
		final Message messageTmp = Message.obtain(null, MESSAGE_REGISTER_CLIENT);
		if (messageTmp != null) {
			message = messageTmp;
			message.replyTo = replyTo;
		}

		return message;
	}

	public static Message newUnregisterClientMessage(Messenger replyTo) {
		if (Log.D) {
			Log.d(TAG, "newUnregisterClientMessage()");
		}

		Message message = null;
		final Message messageTmp = Message.obtain(null, MESSAGE_UNREGISTER_CLIENT);
		if (messageTmp != null) {
			message = messageTmp;
			message.replyTo = replyTo;
		}

		return message;
	}

	/**
	 * Rejects null up front, so a message from this factory always carries a wrapper, sent as a
	 * Serializable in a one-entry Bundle.
	 */
	public static Message newOnJourneyAddedMessage(JourneyWrapper journeyWrapper) {
		if (Log.D) {
			Log.d(TAG, "newOnJourneyAddedMessage()");
		}

		if (journeyWrapper == null) {
			throw new IllegalArgumentException("journeyWrapper argument must not be null.");
		}

		Message message = null;
		final Message messageTmp = Message.obtain(null, MESSAGE_ON_JOURNEY_ADDED);
		if (messageTmp != null) {
			message = messageTmp;
			final Bundle bundle = new Bundle(1);
			bundle.putSerializable(JOURNEY_WRAPPER_KEY, journeyWrapper);
			message.setData(bundle);
		}

		return message;
	}

	/**
	 * The UUID is stored as a plain string under JOURNEY_UUID_KEY, which onJourneyRemoved reads
	 * back.
	 */
	public static Message newOnJourneyRemovedMessage(String journeyUuid) {
		if (Log.D) {
			Log.d(TAG, "newOnJourneyRemovedMessage()");
		}

		if (journeyUuid == null) {
			throw new IllegalArgumentException("journeyUuid argument must not be null.");
		}

		Message message = null;
		final Message messageTmp = Message.obtain(null, MESSAGE_ON_JOURNEY_REMOVED);
		if (messageTmp != null) {
			message = messageTmp;
			final Bundle bundle = new Bundle(1);
			bundle.putString(JOURNEY_UUID_KEY, journeyUuid);
			message.setData(bundle);
		}

		return message;
	}

	public static Message newStopServiceMessage() {
		if (Log.V) {
			Log.v(TAG, "newStopServiceMessage()");
		}

		Message message = null;
		final Message messageTmp = Message.obtain(null, MESSAGE_STOP_SERVICE);
		if (messageTmp != null) {
			message = messageTmp;
		}

		return message;
	}

	public interface JourneyUpdateServiceIncomingMessageDelegate {

		void onJourneyAdded(JourneyWrapper journeyWrapper);

		void onJourneyRemoved(String journeyUuid);

		void stopService();
	}

	/**
	 * Messages are handled on the thread of the given looper, one at a time, so delegate callbacks
	 * and client changes all run there.
	 */
	public JourneyUpdateServiceIncomingMessageHandler(Looper looper, JourneyUpdateServiceIncomingMessageDelegate delegate,
			JourneyUpdateServiceClient clients) {
		super(looper);

		if (Log.D) {
			Log.d(TAG, "new JourneyUpdateServiceIncomingMessageHandler");
		}

		this.delegate = delegate;
		this.clients = clients;
	}

	@Override
	public void handleMessage(Message msg) {
		if (Log.D) {
			Log.d(TAG, "handleMessage()");
		}

		final int msgWhat = msg.what;
		switch (msgWhat) {

		case MESSAGE_ON_JOURNEY_ADDED:
			onJourneyAdded(msg);
			break;
		case MESSAGE_ON_JOURNEY_REMOVED:
			onJourneyRemoved(msg);
			break;
		case MESSAGE_REGISTER_CLIENT:
			registerClient(msg);
			break;
		case MESSAGE_UNREGISTER_CLIENT:
			unregisterClient(msg);
			break;
		case MESSAGE_STOP_SERVICE:
			stopService();
			break;
		// Codes not produced by the factories above are passed to the base Handler implementation.
		default:
			super.handleMessage(msg);
			break;
		}
	}

	private void registerClient(Message msg) {
		if (Log.D) {
			Log.d(TAG, "registerClient()");
		}

		final Messenger client = msg.replyTo;
		// A false result is only logged; the sender gets no reply.
		final boolean didRegisterClient = clients.setClientMessenger(client);
		if (!didRegisterClient) {
			Log.d(TAG, "registerClient() - " + "Client " + client + " could not be registered.");
		}
	}

	private void unregisterClient(Message msg) {
		if (Log.D) {
			Log.d(TAG, "unregisterClient()");
		}

		final Messenger client = msg.replyTo;
		// Passes null rather than the sender, so the sender's replyTo is used only in the log line
		// below.
		final boolean didUnregisterClient = clients.setClientMessenger(null);
		if (!didUnregisterClient) {
			Log.d(TAG, "registerClient() - " + "Client " + client + " could not be unregistered.");
		}
	}

	private void onJourneyAdded(Message msg) {
		if (Log.D) {
			Log.d(TAG, "onJourneyAdded()");
		}

		final Bundle dataBundle = msg.getData();
		if (hasDataBundle(msg)) {
			// If the Bundle lacks the key, getSerializable gives null and the delegate is called
			// with null.
			final JourneyWrapper journeyWrapper = (JourneyWrapper) dataBundle.getSerializable(JOURNEY_WRAPPER_KEY);
			if (delegate != null) {
				delegate.onJourneyAdded(journeyWrapper);
			}
		}
	}

	private void onJourneyRemoved(Message msg) {
		if (Log.D) {
			Log.d(TAG, "onJourneyRemoved()");
		}

		final Bundle dataBundle = msg.getData();
		if (hasDataBundle(msg)) {
			// A missing key yields a null UUID, which is still handed to the delegate.
			final String journeyUuid = dataBundle.getString(JOURNEY_UUID_KEY);
			if (delegate != null) {
				delegate.onJourneyRemoved(journeyUuid);
			}
		}
	}

	private void stopService() {
		if (Log.V) {
			Log.v(TAG, "stopService()");
		}
		if (delegate != null) {
			delegate.stopService();
		}
	}

	/**
	 * Warns when the message carries no Bundle; the callers then skip the delegate entirely.
	 */
	private boolean hasDataBundle(Message msg) {
		boolean hasDataBundle = false;
		if (msg.getData() != null) {
			hasDataBundle = true;
			if (Log.V) {
				Log.v(TAG, "hasDataBundle(): " + hasDataBundle);
			}
		} else {
			if (Log.W) {
				Log.w(TAG, "hasDataBundle() - message " + msg + " has no data Bundle.");
			}
		}

		return hasDataBundle;
	}

}

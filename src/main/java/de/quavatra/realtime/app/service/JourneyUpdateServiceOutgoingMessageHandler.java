/*
 * Carries journey-update events as Android Messages. The static factories each build a pooled
 * Message whose what field names the event and whose data Bundle holds the serialized payload. An
 * instance of this Handler later receives such a Message, unpacks it with the private readers and
 * forwards it to the matching method of its delegate. Both sides use the same private key and code
 * constants, so a Message built outside this class has no way to name the payload keys. Most
 * events carry one JourneyWrapper; the alternatives event adds a JourneyWrapperResults, the
 * instruction event carries only a JourneyInstruction, and the stop event carries nothing.
 */
package de.quavatra.realtime.app.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.response.data.JourneyWrapperResults;
import de.quavatra.realtime.app.util.Log;

//provides methods to instantiate messages whose metadata will be sent to a calling context
//provides tie up method that connects handleMessage messages with the appropriate callback methods of the calling context
public class JourneyUpdateServiceOutgoingMessageHandler extends Handler
{
	/**
	 * Used as the log tag and as the prefix of the Bundle keys below. getName yields the fully
	 * qualified class name, so JOURNEY_WRAPPER_KEY reads as
	 * de.quavatra.realtime.app.service.JourneyUpdateServiceOutgoingMessageHandler.JOURNEY_WRAPPER_KEY,
	 * which makes a clash with other entries in the same Bundle unlikely.
	 */
	private static final String TAG = JourneyUpdateServiceOutgoingMessageHandler.class.getName();
	/**
	 * The payload keys are private, so only the factories and readers in this class can put these
	 * entries and read them back.
	 */
	private static final String JOURNEY_WRAPPER_KEY = TAG + ".JOURNEY_WRAPPER_KEY";
	private static final String ALTERNATIVES_KEY = TAG + ".ALTERNATIVES_KEY";
	private static final String JOURNEY_INSTRUCTION_KEY = TAG + ".JOURNEY_INSTRUCTION_KEY";

	/**
	 * Event codes written to Message.what by the factories and matched in handleMessage. Resource
	 * ids give distinct int values, and each factory must use the same constant that the switch
	 * routes on.
	 */
	private static final int MESSAGE_ON_BEGIN_JOURNEY_UPDATE = R.id.msg_on_begin_journey_update;
	private static final int MESSAGE_ON_JOURNEY_UPDATE_RECEIVED = R.id.msg_on_journey_update_received;
	private static final int MESSAGE_ON_RECEIVE_EMPTY_JOURNEY_UPDATE = R.id.msg_on_receive_empty_journey_update;
	private static final int MESSAGE_ON_JOURNEY_UPDATE_FAIL_WITHOUT_URA_SERVER = R.id.msg_on_journey_update_fail_without_ura_server;
	private static final int MESSAGE_ON_JOURNEY_UPDATE_FAIL_WITHOUT_INTERNET_CONNECTION = R.id.msg_on_journey_update_fail_without_internet_connection;
	private static final int MESSAGE_ON_JOURNEY_UPDATE_FAIL_UNKNOWN_CAUSE = R.id.msg_on_journey_update_fail_unknown_cause;
	private static final int MESSAGE_ON_JOURNEY_UPDATE_FAIL_GETTING_PREDICTIONS = R.id.msg_on_journey_update_fail_getting_predictions;
	private static final int MESSAGE_ON_ALTERNATIVES_RESULT_RECEIVED = R.id.msg_on_alternatives_result_received;
	private static final int MESSAGE_ON_ACTIVE_JOURNEY_CHANGED = R.id.msg_on_active_journey_changed;
	private static final int MESSAGE_ON_NEXT_INSTRUCTION_UPDATED = R.id.msg_on_next_instruction_updated;
	private static final int MESSAGE_ON_JOURNEY_DISTURBED_STATUS = R.id.msg_on_journey_disturbed_status;
	private static final int MESSAGE_ON_JOURNEY_UNKNOWN_ID_STATUS = R.id.msg_on_journey_unknown_id_status;
	private static final int MESSAGE_ON_SERVER_STOP = R.id.msg_on_server_stop;


	/**
	 * Like the other single-wrapper factories, this delegates to newMessage, so a null
	 * journeyWrapper throws IllegalArgumentException before any Message is obtained.
	 */
	public static Message newOnBeginJourneyUpdateMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnBeginJourneyUpdateMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_BEGIN_JOURNEY_UPDATE);
	}

	public static Message newOnJourneyUpdateReceivedMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyUpdateReceivedMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_UPDATE_RECEIVED);
	}

	public static Message newOnReceiveEmptyJourneyUpdateMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnReceiveEmptyJourneyUpdateMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_RECEIVE_EMPTY_JOURNEY_UPDATE);
	}

	public static Message newOnJourneyUpdateFailWithoutUraServerMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyUpdateFailWithoutUraServerMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_UPDATE_FAIL_WITHOUT_URA_SERVER);
	}

	public static Message newOnJourneyUpdateFailWithoutInternetConnectionMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyUpdateFailWithoutInternetConnectionMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_UPDATE_FAIL_WITHOUT_INTERNET_CONNECTION);
	}

	public static Message newOnJourneyUpdateFailUnknownCauseMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyUpdateFailUnknownCauseMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_UPDATE_FAIL_UNKNOWN_CAUSE);
	}

	public static Message newOnJourneyUpdateFailGettingPredictionsMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyUpdateFailGettingPredictionsMessage");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_UPDATE_FAIL_GETTING_PREDICTIONS);
	}

	/**
	 * The one message with two payload entries. For example, passing wrapper w and results r
	 * yields what = MESSAGE_ON_ALTERNATIVES_RESULT_RECEIVED, with w under JOURNEY_WRAPPER_KEY and
	 * r under ALTERNATIVES_KEY. On receipt, onAlternativesResultReceived turns this into
	 * delegate.onAlternativesResultReceived(w, r).
	 */
	public static Message newOnAlternativesResultReceivedMessage(JourneyWrapper journeyWrapper, JourneyWrapperResults alternatives)
	{
		if (Log.V) Log.v(TAG, "newOnAlternativesResultReceivedMessage()");

		// Checked before newMessage runs, so when both arguments are null the error names
		// alternatives rather than journeyWrapper.
		if (alternatives == null)
		{
			throw new IllegalArgumentException("alternatives argument must not be null.");
		}

		Message msg = newMessage(journeyWrapper, MESSAGE_ON_ALTERNATIVES_RESULT_RECEIVED);

		// Adds to the Bundle that newMessage already attached instead of replacing it, so the
		// wrapper entry stays in place.
		if (null != msg && null != msg.getData())
		{
			msg.getData().putSerializable(ALTERNATIVES_KEY, alternatives);
		}

		return msg;
	}

	/**
	 * Unlike newMessage, this has no null check. A null activeJourneyWrapper is stored as is, and
	 * onActiveJourneyChanged passes null on to the delegate.
	 */
	public static Message newOnActiveJourneyChangedMessage(JourneyWrapper activeJourneyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnActiveJourneyChangedMessage()");

		Message msg = null;
		msg = Message.obtain(null, MESSAGE_ON_ACTIVE_JOURNEY_CHANGED);

		if (null != msg)
		{
			Bundle msgBundle = new Bundle(1);
			msgBundle.putSerializable(JOURNEY_WRAPPER_KEY, activeJourneyWrapper);
			msg.setData(msgBundle);
		}

		return msg;
	}

	/**
	 * Carries only a JourneyInstruction. A null value is rejected here, matching the check
	 * readJourneyInstructionArgument makes on receipt.
	 */
	public static Message newOnNextInstructionUpdatedMessage(JourneyInstruction nextInstruction)
	{
		if (Log.V) Log.v(TAG, "newOnNextInstructionUpdatedMessage()");

		if (nextInstruction == null)
		{
			throw new IllegalArgumentException("nextInstruction argument must not be null.");
		}

		Message msg = null;
		msg = Message.obtain(null, MESSAGE_ON_NEXT_INSTRUCTION_UPDATED);

		if (null != msg)
		{
			Bundle msgBundle = new Bundle(1);
			msgBundle.putSerializable(JOURNEY_INSTRUCTION_KEY, nextInstruction);
			msg.setData(msgBundle);
		}

		return msg;
	}

	public static Message newOnJourneyDisturbedStatusMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyDisturbedStatusMessage()");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_DISTURBED_STATUS);
	}

	public static Message newOnJourneyUnknownIdStatusMessage(JourneyWrapper journeyWrapper)
	{
		if (Log.V) Log.v(TAG, "newOnJourneyUnknownIdStatusMessage()");
		return newMessage(journeyWrapper, MESSAGE_ON_JOURNEY_UNKNOWN_ID_STATUS);
	}

	/**
	 * The only factory that attaches no data Bundle. The receiving side dispatches on what alone,
	 * and onServerStop never reads the Message.
	 */
	public static Message newOnServiceStopMessage()
	{
		if (Log.V) Log.v(TAG, "newOnServiceStopMessage()");

		Message msg = null;
		msg = Message.obtain(null, MESSAGE_ON_SERVER_STOP);

		return msg;
	}

	/**
	 * Shared builder for messages that carry a JourneyWrapper. It validates the argument, obtains
	 * a pooled Message with the given what code and attaches a one-entry Bundle under
	 * JOURNEY_WRAPPER_KEY.
	 */
	private static Message newMessage(JourneyWrapper journeyWrapper, int id)
	{
		if (Log.V) Log.v(TAG, "newMessage");

		if (journeyWrapper == null)
		{
			throw new IllegalArgumentException("journeyWrapper argument must not be null.");
		}

		Message msg = null;
		// Passing a null Handler leaves the target unset, so whoever calls a factory decides how
		// the Message is delivered.
		msg = Message.obtain(null, id);

		if (null != msg)
		{
			// A capacity of 1 matches the single entry written here.
			// newOnAlternativesResultReceivedMessage adds a second entry afterwards, and the
			// Bundle grows as needed.
			Bundle bundle = new Bundle(1);
			bundle.putSerializable(JOURNEY_WRAPPER_KEY, journeyWrapper);
			msg.setData(bundle);
		}

		return msg;
	}

	//----------------------------------------------------------------------------

	private final JourneyUpdateServiceOutgoingMessageDelegate delegate;

	/**
	 * The delegate is stored without a null check and must be non-null before any known message
	 * arrives. The no-argument Handler constructor binds this handler to the Looper of the
	 * constructing thread, and throws if that thread has none, so delegate callbacks run on that
	 * thread.
	 */
	public JourneyUpdateServiceOutgoingMessageHandler(JourneyUpdateServiceOutgoingMessageDelegate delegate)
	{
		if (Log.D) Log.d(TAG, "new JourneyUpdateServiceOutgoingMessageDelegate");
		this.delegate = delegate;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (Log.V) Log.v(TAG, "handleMessage()");

		// Routes on the what code set by the factories. Each case reads its payload through the
		// readers below and calls exactly one delegate method.
		switch (msg.what)
		{
			case MESSAGE_ON_BEGIN_JOURNEY_UPDATE:
				onBeginJourneyUpdate(msg);
				break;

			case MESSAGE_ON_JOURNEY_UPDATE_RECEIVED:
				onJourneyUpdateReceived(msg);
				break;

			case MESSAGE_ON_RECEIVE_EMPTY_JOURNEY_UPDATE:
				onReceiveEmptyJourneyUpdate(msg);
				break;

			case MESSAGE_ON_JOURNEY_UPDATE_FAIL_WITHOUT_URA_SERVER:
				onJourneyUpdateFailWithoutUraServer(msg);
				break;

			case MESSAGE_ON_JOURNEY_UPDATE_FAIL_WITHOUT_INTERNET_CONNECTION:
				onJourneyUpdateFailWithoutInternetConnection(msg);
				break;

			case MESSAGE_ON_JOURNEY_UPDATE_FAIL_UNKNOWN_CAUSE:
				onJourneyUpdateFailUnknownCause(msg);
				break;

			case MESSAGE_ON_JOURNEY_UPDATE_FAIL_GETTING_PREDICTIONS:
				onJourneyUpdateFailGettingPredictions(msg);
				break;

			case MESSAGE_ON_ALTERNATIVES_RESULT_RECEIVED:
				onAlternativesResultReceived(msg);
				break;

			case MESSAGE_ON_ACTIVE_JOURNEY_CHANGED:
				onActiveJourneyChanged(msg);
				break;

			case MESSAGE_ON_NEXT_INSTRUCTION_UPDATED:
				onNextInstructionUpdated(msg);
				break;

			case MESSAGE_ON_JOURNEY_DISTURBED_STATUS:
				onJourneyDisturbedStatus(msg);
				break;

			case MESSAGE_ON_JOURNEY_UNKNOWN_ID_STATUS:
				onJourneyUnknownIdStatus(msg);
				break;

			case MESSAGE_ON_SERVER_STOP:
				onServerStop();
				break;

			// Codes this class does not produce fall through to Handler's default handleMessage,
			// which does nothing, so such messages are dropped without an error.
			default:
				super.handleMessage(msg);
		}
	}

	/**
	 * This and the other wrapper forwarders read the payload first, so a message missing its entry
	 * throws before the delegate is called.
	 */
	private void onBeginJourneyUpdate(Message msg)
	{
		if (Log.V) Log.v(TAG, "onBeginJourneyUpdate()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onBeginJourneyUpdate(journeyWrapper);
	}

	private void onJourneyUpdateReceived(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyUpdate()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyUpdateReceived(journeyWrapper);
	}

	private void onReceiveEmptyJourneyUpdate(Message msg)
	{
		if (Log.V) Log.v(TAG, "onEmptyJourneyUpdate()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onReceiveEmptyJourneyUpdate(journeyWrapper);
	}

	private void onJourneyUpdateFailWithoutUraServer(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyUpdateFailWithoutUraServer()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyUpdateFailWithoutUraServer(journeyWrapper);
	}

	private void onJourneyUpdateFailWithoutInternetConnection(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyUpdateFailWithoutInternetConnection()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyUpdateFailWithoutInternetConnection(journeyWrapper);
	}

	private void onJourneyUpdateFailUnknownCause(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyUpdateFailUnknownCause()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyUpdateFailUnknownCause(journeyWrapper);
	}

	private void onJourneyUpdateFailGettingPredictions(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyUpdateFailGettingPredictions()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyUpdateFailGettingPredictions(journeyWrapper);
	}

	/**
	 * Reads the wrapper before the alternatives, so a message missing both entries reports the
	 * missing JOURNEY_WRAPPER_KEY.
	 */
	private void onAlternativesResultReceived(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyAlternativesUpdate()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		JourneyWrapperResults results = readAlternativesArgument(msg);
		delegate.onAlternativesResultReceived(journeyWrapper, results);
	}

	/**
	 * Reads the Bundle directly instead of through readJourneyWrapperArgument, so an absent or
	 * null entry reaches the delegate as null rather than throwing. This matches the factory,
	 * which also accepts null.
	 */
	private void onActiveJourneyChanged(Message msg)
	{
		if (Log.V) Log.v(TAG, "onChangeActiveJourney()");

		Bundle msgBundle = getDataBundleForMessage(msg);
		JourneyWrapper activeJourneyWrapper = (JourneyWrapper) msgBundle.getSerializable(JOURNEY_WRAPPER_KEY);
		delegate.onActiveJourneyChanged(activeJourneyWrapper);
	}

	private void onNextInstructionUpdated(Message msg)
	{
		if (Log.V) Log.v(TAG, "onNextInstructionUpdate()");

		JourneyInstruction instruction = readJourneyInstructionArgument(msg);
		delegate.onNextInstructionUpdated(instruction);
	}

	private void onJourneyDisturbedStatus(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyStatusDisturbed()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyDisturbedStatus(journeyWrapper);
	}

	private void onJourneyUnknownIdStatus(Message msg)
	{
		if (Log.V) Log.v(TAG, "onJourneyStatusUnknownId()");

		JourneyWrapper journeyWrapper = readJourneyWrapperArgument(msg);
		delegate.onJourneyUnknownIdStatus(journeyWrapper);
	}

	/**
	 * Takes no Message because the stop event has no payload.
	 */
	private void onServerStop()
	{
		if (Log.V) Log.v(TAG, "onServerStop()");
		delegate.onServerStop();
	}

	/**
	 * Throws IllegalArgumentException when the entry is absent or null. The cast assumes that
	 * whatever sits under the key is a JourneyWrapper, so another type there raises
	 * ClassCastException instead.
	 */
	private JourneyWrapper readJourneyWrapperArgument(Message msg)
	{
		if (Log.V) Log.v(TAG, "readJourneyWrapperArgument()");

		Bundle msgBundle = getDataBundleForMessage(msg);
		JourneyWrapper journeyWrapper = (JourneyWrapper) msgBundle.getSerializable(JOURNEY_WRAPPER_KEY);

		if (journeyWrapper == null)
		{
			throw new IllegalArgumentException("Message data Bundle has no JOURNEY_WRAPPER_KEY argument.");
		}

		return journeyWrapper;
	}

	/**
	 * Follows the same pattern for ALTERNATIVES_KEY. Only newOnAlternativesResultReceivedMessage
	 * writes this entry, so this reader throws for any other kind of message.
	 */
	private JourneyWrapperResults readAlternativesArgument(Message msg)
	{
		if (Log.V) Log.v(TAG, "readAlternativesArgument()");

		Bundle msgBundle = getDataBundleForMessage(msg);
		JourneyWrapperResults alternatives = (JourneyWrapperResults) msgBundle.getSerializable(ALTERNATIVES_KEY);

		if (alternatives == null)
		{
			throw new IllegalArgumentException("Message data Bundle has no ALTERNATIVES_KEY argument.");
		}

		return alternatives;
	}

	/**
	 * Follows the same pattern for JOURNEY_INSTRUCTION_KEY, which only
	 * newOnNextInstructionUpdatedMessage writes.
	 */
	private JourneyInstruction readJourneyInstructionArgument(Message msg)
	{
		if (Log.V) Log.v(TAG, "readJourneyInstructionArgument()");

		Bundle msgBundle = getDataBundleForMessage(msg);
		JourneyInstruction instruction = (JourneyInstruction) msgBundle.getSerializable(JOURNEY_INSTRUCTION_KEY);

		if (instruction == null)
		{
			throw new IllegalArgumentException("Message data Bundle has no JOURNEY_INSTRUCTION_KEY argument.");
		}

		return instruction;
	}

	/**
	 * Common first step of every reader. Message.getData creates an empty Bundle when none was
	 * set, so a message without a payload passes this step and is then reported by the per-key
	 * null check in the calling reader.
	 */
	private Bundle getDataBundleForMessage(Message msg)
	{
		if (Log.V) Log.v(TAG, "getDataBundleForMessage()");

		Bundle msgBundle = msg.getData();

		if (msgBundle == null)
		{
			throw new IllegalArgumentException("Message has no data Bundle.");
		}

		return msgBundle;
	}

	//-------------------------------------------------------------------------------

	//Interface definition for the callbacks invoked by this handler
	//when the corresponding message is handled.
	public interface JourneyUpdateServiceOutgoingMessageDelegate
	{
		//Called when a journey update begins
		public void onBeginJourneyUpdate(JourneyWrapper journeyWrapper);

		//Called when a journey update has been received
		public void onJourneyUpdateReceived(JourneyWrapper journeyWrapper);

		//Called when an empty journey update has been received
		public void onReceiveEmptyJourneyUpdate(JourneyWrapper journeyWrapper);

		//Called when a journey update failed without the URA server
		public void onJourneyUpdateFailWithoutUraServer(JourneyWrapper journeyWrapper);

		//Called when a journey update failed without internet connection
		public void onJourneyUpdateFailWithoutInternetConnection(JourneyWrapper journeyWrapper);

		//Called when a journey update failed for an unknown cause
		public void onJourneyUpdateFailUnknownCause(JourneyWrapper journeyWrapper);

		//Called when a journey update failed getting predictions
		public void onJourneyUpdateFailGettingPredictions(JourneyWrapper journeyWrapper);

		//Called when alternative results have been received
		public void onAlternativesResultReceived(JourneyWrapper active, JourneyWrapperResults alternatives);

		//Called when the active journey has changed
		public void onActiveJourneyChanged(JourneyWrapper activeJourneyWrapper);

		//Called when the next instruction is updated
		public void onNextInstructionUpdated(JourneyInstruction nextInstruction);

		//Called when the journey status is disturbed
		public void onJourneyDisturbedStatus(JourneyWrapper journeyWrapper);

		//Called when the journey status has an unknown id
		public void onJourneyUnknownIdStatus(JourneyWrapper journeyWrapper);

		//Called when the server has been stopped
		public void onServerStop();
	}
}

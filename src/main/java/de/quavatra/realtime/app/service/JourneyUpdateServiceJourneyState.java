/*
 * Holds the mutable state kept for one journey: its JourneyWrapper, the next instruction, an
 * invalid flag and the Runnable used to refresh that instruction. It is a plain holder with
 * getters and setters and no synchronization, so callers must use it from one thread or coordinate
 * access themselves.
 */
package de.quavatra.realtime.app.service;

import de.quavatra.realtime.app.delegate.JourneyInstruction;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;

public class JourneyUpdateServiceJourneyState {

	private final static String TAG = JourneyUpdateServiceJourneyState.class.getName();

	private JourneyWrapper journeyWrapper;
	private JourneyInstruction nextInstruction;
	/**
	 * Not set in the constructor, so a new state starts out valid (false).
	 */
	private boolean isInvalid;
	/**
	 * Kept here so the caller can later get back the exact Runnable instance it stored for this
	 * journey.
	 */
	private Runnable updateNextInstructionRunnable;

	public JourneyUpdateServiceJourneyState(JourneyWrapper journeyWrapper) {
		if (Log.D) {
			Log.d(TAG, "new JourneyUpdateServiceJourneyState()");
		}

		// The wrapper is stored as passed; null is accepted and can be replaced later through
		// setJourneyWrapper.
		this.journeyWrapper = journeyWrapper;
		this.nextInstruction = null;
		this.updateNextInstructionRunnable = null;
	}

	public JourneyWrapper getJourneyWrapper() {
		if (Log.V) {
			Log.v(TAG, "getJourneyWrapper()");
		}

		return this.journeyWrapper;
	}

	public void setJourneyWrapper(JourneyWrapper journeyWrapper) {
		if (Log.V) {
			Log.v(TAG, "setJourneyWrapper()");
		}

		this.journeyWrapper = journeyWrapper;
	}

	public JourneyInstruction getNextInstruction() {
		if (Log.V) {
			Log.v(TAG, "setJourneyWrapper()");
		}

		return this.nextInstruction;
	}

	public void setNextInstruction(JourneyInstruction nextInstruction) {
		if (Log.V) {
			Log.v(TAG, "setNextInstruction()");
		}

		this.nextInstruction = nextInstruction;
	}

	public Runnable getUpdateNextInstructionRunnable() {
		if (Log.V) {
			Log.v(TAG, "getUpdateNextInstructionRunnable()");
		}

		return this.updateNextInstructionRunnable;
	}

	public void setUpdateNextInstructionRunnable(Runnable updateNextInstructionRunnable) {
		if (Log.V) {
			Log.v(TAG, "updateNextInstructionRunnable()");
		}

		this.updateNextInstructionRunnable = updateNextInstructionRunnable;
	}

	public boolean isInvalid() {
		if (Log.V) {
			Log.v(TAG, "isInvalid()");
		}

		return this.isInvalid;
	}

	public void setInvalid(boolean isInvalid) {
		if (Log.V) {
			Log.v(TAG, "setInvalid() - isInvalid: " + isInvalid);
		}

		this.isInvalid = isInvalid;
	}

}

/*
 * Adapts a RouteInstruction to JourneyStep by turning its relative time into one absolute
 * timestamp. The timestamp is the start time passed to the constructor plus the instruction's
 * time, which the code multiplies by 1000 and so treats as seconds. All six arrival and departure
 * getters (estimated, scheduled, best) return that same value. The step expires half a minute
 * later. The instruction and start time are set only in the constructor, and no setters exist.
 */
package de.quavatra.realtime.app.model.journeywrapper;

import de.quavatra.realtime.app.ura.response.data.RouteInstruction;
import de.quavatra.realtime.app.util.Log;

public class RouteInstructionStep implements JourneyStep {

	private static final String TAG = RouteInstructionStep.class.getName();

	/**
	 * Grace period of 30,000 ms that is added to the instruction time to give the expiry.
	 */
	public static final int HALF_A_MINUTE_IN_MILLIS = (30 * 1000);

	private RouteInstruction routeInstruction;
	/**
	 * Absolute base in milliseconds that the instruction's relative seconds are added to.
	 */
	private long startTimeInUnixEpochMillis;

	public RouteInstructionStep(RouteInstruction routeInstructionToWrap, long startTimeInUnixEpochMillis) {
		if (Log.V) {
			Log.v(TAG, "new RouteInstructionStep()");
		}
		if (routeInstructionToWrap == null) {
			throw new IllegalArgumentException("You may not create a wrapper for an null object.");
		}
		this.routeInstruction = routeInstructionToWrap;
		this.startTimeInUnixEpochMillis = startTimeInUnixEpochMillis;
	}

	private long getTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getTimeInUnixEpochMillis()");
		}
		// The 1000L literal makes the product long, so a large seconds value cannot overflow int
		// before it is added. Example: start 1,000,000 and time 90 give 1,000,000 + 90,000 =
		// 1,090,000.
		return this.startTimeInUnixEpochMillis + this.routeInstruction.getTime() * 1000L;
	}

	@Override
	public String getDescription() {
		if (Log.V) {
			Log.v(TAG, "getDescription()");
		}
		return this.routeInstruction.getInstruction();
	}

	@Override
	public long getExpireTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getExpireTimeInUnixEpochMillis()");
		}
		// Continuing the example above, the step expires at 1,090,000 + 30,000 = 1,120,000.
		return getTimeInUnixEpochMillis() + HALF_A_MINUTE_IN_MILLIS;
	}

	@Override
	public long getEstimatedArrivalTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getEstimatedArrivalTimeInUnixEpochMillis()");
		}
		return getTimeInUnixEpochMillis();
	}

	@Override
	public long getScheduledArrivalTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getScheduledArrivalTimeInUnixEpochMillis()");
		}
		return getTimeInUnixEpochMillis();
	}

	@Override
	public long getBestArrivalTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getBestArrivalTimeInUnixEpochMillis()");
		}
		return getTimeInUnixEpochMillis();
	}

	@Override
	public long getEstimatedDepartureTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getEstimatedDepartureTimeInUnixEpochMillis()");
		}
		return getTimeInUnixEpochMillis();
	}

	@Override
	public long getScheduledDepartureTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getScheduledDepartureTimeInUnixEpochMillis()");
		}
		return getTimeInUnixEpochMillis();
	}

	@Override
	public long getBestDepartureTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getBestDepartureTimeInUnixEpochMillis()");
		}
		return getTimeInUnixEpochMillis();
	}
}

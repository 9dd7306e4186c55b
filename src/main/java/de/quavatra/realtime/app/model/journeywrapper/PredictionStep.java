/*
 * Adapts a Prediction to the JourneyStep interface, so a predicted stop visit can be read like any
 * other step of a journey. Every time comes from the wrapped prediction. Estimated times pass
 * straight through. Scheduled times prefer the aimed value and fall back to the scheduled one when
 * aimed is 0. Best times prefer the estimate and fall back to that scheduled result when the
 * estimate is 0. The constructor rejects null, but setPrediction does not check its argument.
 */
package de.quavatra.realtime.app.model.journeywrapper;

import de.quavatra.realtime.app.ura.response.data.Prediction;
import de.quavatra.realtime.app.util.Log;

public class PredictionStep implements JourneyStep {

	private static final String TAG = PredictionStep.class.getName();

	/**
	 * Wrapped prediction that every getter reads; it is non-null after construction unless
	 * setPrediction is later given null.
	 */
	private Prediction prediction;

	/**
	 * Constructor
	 * 
	 * @param prediction
	 *            Prediction to wrap, may not be null
	 * @throws IllegalArgumentException
	 *             thrown in case of supplied Prediction is null
	 */
	public PredictionStep(Prediction prediction) {
		if (Log.V) {
			Log.v(TAG, "new PredictionStep()");
		}

		if (prediction == null) {
			throw new IllegalArgumentException("You may not create a wrapper for a null object.");
		}
		setPrediction(prediction);
	}

	@Override
	public String getDescription() {
		if (Log.V) {
			Log.v(TAG, "getDescription()");
		}
		// Reads through the prediction's location, so a null location makes this throw
		// NullPointerException.
		return getPrediction().getLocation().getDescription();
	}

	@Override
	public long getExpireTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getExpireArrivalTimeInUnixEpochMillis()");
		}
		return getPrediction().getExpireTimeInUnixEpochMillis();
	}

	@Override
	public long getEstimatedArrivalTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getEstimatedArrivalTimeInUnixEpochMillis()");
		}
		return getPrediction().getEstimatedArrivalInUnixEpochMillis();
	}

	@Override
	public long getScheduledArrivalTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getScheduledArrivalTimeInUnixEpochMillis()");
		}
		return getBestStaticTimeInUnixEpochMillis(getPrediction().getAimedArrivalInUnixEpochMillis(), getPrediction()
				.getScheduledArrivalInUnixEpochMillis());
	}

	@Override
	public long getBestArrivalTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getBestArrivalTimeInUnixEpochMillis()");
		}
		// Only 0 means "no estimate", and the estimate getter is called twice. Example: estimate
		// 0, aimed 0, scheduled 5000 returns 5000; estimate 6000 returns 6000 whatever the
		// schedule says.
		return getEstimatedArrivalTimeInUnixEpochMillis() != 0 ? getEstimatedArrivalTimeInUnixEpochMillis()
				: getScheduledArrivalTimeInUnixEpochMillis();
	}

	@Override
	public long getEstimatedDepartureTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getEstimatedDepartureTimeInUnixEpochMillis()");
		}
		return getPrediction().getEstimatedDepartureInUnixEpochMillis();
	}

	@Override
	public long getScheduledDepartureTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getScheduledDepartureTimeInUnixEpochMillis()");
		}
		return getBestStaticTimeInUnixEpochMillis(getPrediction().getAimedDepartureInUnixEpochMillis(), getPrediction()
				.getScheduledDepartureInUnixEpochMillis());
	}

	@Override
	public long getBestDepartureTimeInUnixEpochMillis() {
		if (Log.V) {
			Log.v(TAG, "getBestDepartureTimeInUnixEpochMillis()");
		}
		// Same fallback as arrival: a departure estimate of 0 defers to the aimed-or-scheduled
		// departure.
		return getEstimatedDepartureTimeInUnixEpochMillis() != 0 ? getEstimatedDepartureTimeInUnixEpochMillis()
				: getScheduledDepartureTimeInUnixEpochMillis();
	}

	/**
	 * @return the prediction
	 */
	public Prediction getPrediction() {
		return this.prediction;
	}

	/**
	 * @param prediction
	 *            the prediction to set
	 */
	public void setPrediction(Prediction prediction) {
		this.prediction = prediction;
	}

	/**
	 * Only exactly 0 counts as missing, so negative values pass through. Example: aimed 0,
	 * scheduled 4000 returns 4000; aimed 4500 returns 4500 even when scheduled is 4000.
	 */
	private long getBestStaticTimeInUnixEpochMillis(long aimed, long scheduled) {
		if (Log.V) {
			Log.v(TAG, "getBestStaticTimeInUnixEpochMillis()");
		}
		return aimed == 0 ? scheduled : aimed;
	}
}

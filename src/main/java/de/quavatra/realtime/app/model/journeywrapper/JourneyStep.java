package de.quavatra.realtime.app.model.journeywrapper;

/**
 * One step of a journey as the app presents it: a stop of a public transport trip or an
 * instruction of a walk. Times are milliseconds since the Unix epoch. The best time is the
 * estimated one where known, else the scheduled one.
 */
public interface JourneyStep {

	String getDescription();

	long getExpireTimeInUnixEpochMillis();

	long getEstimatedArrivalTimeInUnixEpochMillis();

	long getScheduledArrivalTimeInUnixEpochMillis();

	long getBestArrivalTimeInUnixEpochMillis();

	long getEstimatedDepartureTimeInUnixEpochMillis();

	long getScheduledDepartureTimeInUnixEpochMillis();

	long getBestDepartureTimeInUnixEpochMillis();
}

/*
 * Holds the parameters of a journey request made from an ongoing trip, on top of the inherited
 * journey settings: the current position as a coordinate array, the current trip, the next stop
 * point, three timing values in seconds and an identifier. Callers fill it through setters and may
 * attach a raw settings string with appendQuerySettings. toString renders every field, and equals
 * compares two queries. equals first defers to the settings class for the inherited fields and
 * then compares this class's own fields. The raw settings string appears in toString but takes no
 * part in equals.
 */
package de.quavatra.realtime.app.ura.query;

import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Ura3JourneyAlternativeQuery extends Ura3JourneyQuerySettings {
	/**
	 * Labels used in toString output; each string equals the name of the field it labels.
	 */
	public static final String UUID = "uuid";
	public static final String CURRENT_COORDINATES = "currentGeoCoordinates";
	public static final String CURRENT_TRIP_ID = "currentTripId";
	public static final String NEXT_STOP_POINT_ID = "nextStopPointId";
	public static final String WARNING_TIME_IN_S = "warningTimeInS";
	public static final String EXTRA_TRANSFER_PENALTY_IN_S = "extraTransferPenaltyInS";
	public static final String MIN_TIME_SAVING_IN_S = "minTimeSavingInS";

	/**
	 * Raw settings text set by appendQuerySettings. toString appends it last, while equals ignores
	 * it.
	 */
	private String originalSettings;

	/**
	 * Stored by reference, because the setter keeps the caller's array. Later writes to that array
	 * change this query's output and its equality.
	 */
	private double[] currentGeoCoordinates;
	private String currentTripId;
	private String nextStopPointId;
	/**
	 * Starts at Integer.MIN_VALUE, not 0, and keeps that value until the setter is called, so
	 * toString prints -2147483648 for a query that never set it. The transfer penalty below starts
	 * the same way, while minTimeSavingInS starts at 0.
	 */
	private int warningTimeInS = Integer.MIN_VALUE;
	private int extraTransferPenaltyInS = Integer.MIN_VALUE;
	private int minTimeSavingInS;
	private String uuid;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.quavatra.realtime.app.ura.query.Ura3JourneyQuerySettings#toString()
	 */
	@Override
	public String toString()
	{
		// Builds "Ura3JourneyQuery [", then the inherited settings, own fields, raw settings and
		// "]". The inherited part already ends in ", ", so the fields follow without an extra
		// separator. Null strings and a null array are left out, but the three int fields always
		// appear.
		StringBuilder builder = new StringBuilder();
		builder.append("Ura3JourneyQuery [");
		builder.append(super.toString());
		builder.append(getUuid() != null ? UUID + "=" + getUuid() + ", " : "");
		builder.append(getCurrentTripId() != null ? CURRENT_TRIP_ID + "=" + getCurrentTripId() + ", " : "");
		builder.append(getNextStopPointId() != null ? NEXT_STOP_POINT_ID + "=" + getNextStopPointId() + ", " : "");
		builder.append(MIN_TIME_SAVING_IN_S);
		builder.append("=");
		builder.append(getMinTimeSavingInS());
		builder.append(", ");
		builder.append(WARNING_TIME_IN_S);
		builder.append("=");
		builder.append(getWarningTimeInS());
		builder.append(", ");
		builder.append(EXTRA_TRANSFER_PENALTY_IN_S);
		builder.append("=");
		builder.append(getExtraTransferPenaltyInS());
		builder.append(", ");
		// Arrays.toString prints the values in order; for example, {52.5, 13.4} becomes [52.5,
		// 13.4].
		builder.append(getCurrentGeoCoordinates() != null ? CURRENT_COORDINATES + "="
			+ Arrays.toString(getCurrentGeoCoordinates()) + ", " : "");
		// StringBuilder.append with a null String writes the text null, so a query without raw
		// settings ends in ", null]".
		builder.append(getOriginalSettings());
		builder.append("]");
		return builder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.quavatra.realtime.app.ura.query.Ura3JourneyQuerySettings#equals(java.lang
	 * .Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// instance, even with identical fields.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Ura3JourneyAlternativeQuery other = (Ura3JourneyAlternativeQuery) obj;
		// appendSuper adds the inherited settings comparison. EqualsBuilder's double[] overload
		// then compares the arrays element by element, so two distinct arrays with the same values
		// count as equal.
		return new EqualsBuilder().appendSuper(super.equals(obj))
			.append(getCurrentGeoCoordinates(), other.getCurrentGeoCoordinates())
			.append(getNextStopPointId(), other.getNextStopPointId())
			.append(getUuid(), other.getUuid())
			.append(getCurrentTripId(), other.getCurrentTripId())
			.append(getWarningTimeInS(), other.getWarningTimeInS())
			.append(getExtraTransferPenaltyInS(), other.getExtraTransferPenaltyInS())
			.append(getMinTimeSavingInS(), other.getMinTimeSavingInS())
			.isEquals();
	}

	/**
	 * @return the uuid
	 */
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(final String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * @return the currentGeoCoordinates
	 */
	public double[] getCurrentGeoCoordinates()
	{
		return currentGeoCoordinates;
	}

	/**
	 * @param currentGeoCoordinates
	 *            the currentGeoCoordinates to set
	 */
	public void setCurrentGeoCoordinates(final double[] currentGeoCoordinates)
	{
		this.currentGeoCoordinates = currentGeoCoordinates;
	}

	/**
	 * @return the currentTripId
	 */
	public String getCurrentTripId()
	{
		return currentTripId;
	}

	/**
	 * @param currentTripId
	 *            the currentTripId to set
	 */
	public void setCurrentTripId(final String currentTripId)
	{
		this.currentTripId = currentTripId;
	}

	/**
	 * @return the nextStopPointId
	 */
	public String getNextStopPointId()
	{
		return nextStopPointId;
	}

	/**
	 * @param nextStopPointId
	 *            the nextStopPointId to set
	 */
	public void setNextStopPointId(final String nextStopPointId)
	{
		this.nextStopPointId = nextStopPointId;
	}

	/**
	 * @return the warningTimeInS
	 */
	public int getWarningTimeInS()
	{
		return warningTimeInS;
	}

	/**
	 * @param warningTimeInS
	 *            the warningTimeInS to set
	 */
	public void setWarningTimeInS(final int warningTimeInS)
	{
		this.warningTimeInS = warningTimeInS;
	}

	/**
	 * @return the extraTransferPenaltyInS
	 */
	public int getExtraTransferPenaltyInS()
	{
		return extraTransferPenaltyInS;
	}

	/**
	 * @param extraTransferPenaltyInS
	 *            the extraTransferPenaltyInS to set
	 */
	public void setExtraTransferPenaltyInS(final int extraTransferPenaltyInS)
	{
		this.extraTransferPenaltyInS = extraTransferPenaltyInS;
	}

	/**
	 * @return the minTimeSavingInS
	 */
	public int getMinTimeSavingInS()
	{
		return minTimeSavingInS;
	}

	/**
	 * @param minTimeSavingInS
	 *            the minTimeSavingInS to set
	 */
	public void setMinTimeSavingInS(final int minTimeSavingInS)
	{
		this.minTimeSavingInS = minTimeSavingInS;
	}

	/**
	 * Stores the given text, replacing any earlier value rather than adding to it.
	 */
	public void appendQuerySettings(final String settings)
	{
		originalSettings = settings;
	}

	public String getOriginalSettings()
	{
		return originalSettings;
	}
}

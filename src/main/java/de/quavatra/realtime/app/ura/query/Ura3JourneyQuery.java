/*
 * Describes a journey request between a start and an end, on top of the inherited journey
 * settings. Each end may be given as any mix of stop id, stop point id, stop area id and
 * geographic coordinate. The class is serializable, and copy relies on that: it writes the object
 * to an in-memory byte stream and reads it back as a new object graph. toString and equals each
 * extend the settings class's version with the start and end fields. Debug and verbose log lines
 * are written only when the matching Log flag is set.
 */
package de.quavatra.realtime.app.ura.query;

import de.quavatra.realtime.app.ura.response.data.GeoCoordinate;
import de.quavatra.realtime.app.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Ura3JourneyQuery extends Ura3JourneyQuerySettings implements Serializable
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = Ura3JourneyQuery.class.getName();

	/**
	 * Labels used in toString output; each string equals the name of the field it labels.
	 */
	public static final String START_STOP_ID = "startStopId";
	public static final String START_STOPPOINT_ID = "startStopPointId";
	public static final String START_STOPAREA_ID = "startStopAreaId";
	public static final String START_COORDINATES = "startGeoCoordinates";
	public static final String END_STOP_ID = "endStopId";
	public static final String END_STOPPOINT_ID = "endStopPointId";
	public static final String END_STOPAREA_ID = "endStopAreaId";
	public static final String END_COORDINATES = "endGeoCoordinates";

	private String startStopId;
	private String startStopPointId;
	private String startStopAreaId;
	/**
	 * Kept as a GeoCoordinate object. toString reads its latitude and longitude, and equals relies
	 * on GeoCoordinate's own equals.
	 */
	private GeoCoordinate startGeoCoordinates;
	private String endStopId;
	private String endStopPointId;
	private String endStopAreaId;
	private GeoCoordinate endGeoCoordinates;

	public Ura3JourneyQuery()
	{

		// The Log.D check skips the log call entirely when debug output is off.
		if (Log.D)
		{
			Log.d(TAG, "new Ura3JourneyQuery()");
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		if (Log.D)
		{
			Log.d(TAG, "toString()");
		}

		// Output is "Ura3JourneyQuery [", then the inherited settings (which end in ", "), then
		// each non-null start and end field as key=value. For example, a start coordinate at
		// latitude 52.5 and longitude 13.4 renders as startGeoCoordinates=[52.5, 13.4], followed
		// by a comma.
		StringBuilder builder = new StringBuilder();
		builder.append("Ura3JourneyQuery [");
		builder.append(super.toString());
		builder.append(getStartStopId() != null ? START_STOP_ID + "=" + getStartStopId() + ", " : "");
		builder.append(getStartStopPointId() != null ? START_STOPPOINT_ID + "=" + getStartStopPointId() + ", " : "");
		builder.append(getStartStopAreaId() != null ? START_STOPAREA_ID + "=" + getStartStopAreaId() + ", " : "");
		builder.append(getStartGeoCoordinates() != null ? START_COORDINATES + "=" + "["
			+ getStartGeoCoordinates().getLatitude() + ", " + getStartGeoCoordinates().getLongitude() + "]"
			+ ", " : "");
		builder.append(getEndStopId() != null ? END_STOP_ID + "=" + getEndStopId() + ", " : "");
		builder.append(getEndStopPointId() != null ? END_STOPPOINT_ID + "=" + getEndStopPointId() + ", " : "");
		builder.append(getEndStopAreaId() != null ? END_STOPAREA_ID + "=" + getEndStopAreaId() + ", " : "");
		builder.append(getEndGeoCoordinates() != null ? END_COORDINATES + "= " + "["
			+ getEndGeoCoordinates().getLatitude() + ", " + getEndGeoCoordinates().getLongitude() + "]" + " , "
				: "");
		builder.append("]");
		return builder.toString();
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (Log.V)
		{
			Log.v(TAG, "equals()");
		}

		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Ura3JourneyQuery other = (Ura3JourneyQuery) obj;
		// appendSuper adds the inherited settings result first. EqualsBuilder then compares the
		// ids with String.equals and the coordinates with GeoCoordinate.equals, treating two nulls
		// as equal. Any single mismatch makes the result false.
		return new EqualsBuilder().appendSuper(super.equals(obj))
			.append(getStartStopId(), other.getStartStopId())
			.append(getStartStopPointId(), other.getStartStopPointId())
			.append(getStartStopAreaId(), other.getStartStopAreaId())
			.append(getStartGeoCoordinates(), other.getStartGeoCoordinates())
			.append(getEndStopId(), other.getEndStopId())
			.append(getEndStopPointId(), other.getEndStopPointId())
			.append(getEndStopAreaId(), other.getEndStopAreaId())
			.append(getEndGeoCoordinates(), other.getEndGeoCoordinates())
				.isEquals();
	}

	/**
	 * @return the startStopId
	 */
	public String getStartStopId()
	{

		return startStopId;
	}

	/**
	 * @param startStopId
	 *            the startStopId to set
	 */
	public void setStartStopId(final String startStopId)
	{

		this.startStopId = startStopId;
	}

	/**
	 * @return the startStopPointId
	 */
	public String getStartStopPointId()
	{

		return startStopPointId;
	}

	/**
	 * @param startStopPointId
	 *            the startStopPointId to set
	 */
	public void setStartStopPointId(final String startStopPointId)
	{

		this.startStopPointId = startStopPointId;
	}

	/**
	 * @return the startStopAreaId
	 */
	public String getStartStopAreaId()
	{

		return startStopAreaId;
	}

	/**
	 * @param startStopAreaId
	 *            the startStopAreaId to set
	 */
	public void setStartStopAreaId(final String startStopAreaId)
	{

		this.startStopAreaId = startStopAreaId;
	}

	/**
	 * @return the startGeoCoordinates
	 */
	public GeoCoordinate getStartGeoCoordinates()
	{

		return startGeoCoordinates;
	}

	/**
	 * @param startGeoCoordinates
	 *            the startGeoCoordinates to set
	 */
	public void setStartGeoCoordinates(final GeoCoordinate startGeoCoordinates)
	{

		this.startGeoCoordinates = startGeoCoordinates;
	}

	/**
	 * @return the endStopId
	 */
	public String getEndStopId()
	{

		return endStopId;
	}

	/**
	 * @param endStopId
	 *            the endStopId to set
	 */
	public void setEndStopId(final String endStopId)
	{

		this.endStopId = endStopId;
	}

	/**
	 * @return the endStopPointId
	 */
	public String getEndStopPointId()
	{

		return endStopPointId;
	}

	/**
	 * @param endStopPointId
	 *            the endStopPointId to set
	 */
	public void setEndStopPointId(final String endStopPointId)
	{

		this.endStopPointId = endStopPointId;
	}

	/**
	 * @return the endStopAreaId
	 */
	public String getEndStopAreaId()
	{

		return endStopAreaId;
	}

	/**
	 * @param endStopAreaId
	 *            the endStopAreaId to set
	 */
	public void setEndStopAreaId(final String endStopAreaId)
	{

		this.endStopAreaId = endStopAreaId;
	}

	/**
	 * @return the endGeoCoordinates
	 */
	public GeoCoordinate getEndGeoCoordinates()
	{

		return endGeoCoordinates;
	}

	/**
	 * @param endGeoCoordinates
	 *            the endGeoCoordinates to set
	 */
	public void setEndGeoCoordinates(final GeoCoordinate endGeoCoordinates)
	{

		this.endGeoCoordinates = endGeoCoordinates;
	}

	/**
	 * Copies by serialization rather than field by field, so nested objects such as the
	 * coordinates and the modal type list are duplicated as well. Instead of throwing when
	 * serialization fails, for example when a reachable field value is not Serializable, it logs
	 * the error and returns null. Callers must therefore check the result for null.
	 */
	public Ura3JourneyQuery copy()
	{
		if (Log.D)
		{
			Log.d(TAG, "copy()");
		}

		try
		{
			// Writes the whole reachable object graph into memory. Every object reached must be
			// serializable, or writeObject throws an IOException subtype.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);

			// Reads back from the bytes just written, so readObject yields a new instance of the
			// runtime class that was written.
			final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			final ObjectInputStream ois = new ObjectInputStream(bais);
			return (Ura3JourneyQuery) ois.readObject();
		}
		catch (IOException e)
		{
			if (Log.E)
			{
				Log.e(TAG, "An exception occurred.", e);
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			if (Log.E)
			{
				Log.e(TAG, "An exception occurred.", cnfe);
			}
		}

		// Reached only after one of the catch blocks has logged the failure.
		return null;
	}
}

/*
 * Holds the journey options shared by journey requests: result and transfer limits, departure and
 * arrival times, barrier-free travel, walking speed and a list of modal types. Subclasses build
 * their toString and equals on this class. For that reason, toString returns a bare key=value list
 * ending in a separator rather than a bracketed block. Walking speed is a nested enum whose text
 * form is lowercase.
 */
package de.quavatra.realtime.app.ura.query;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Ura3JourneyQuerySettings extends Ura3Query implements Serializable
{
	public static final String MAX_NUM_RESULTS = "maxNumResults";
	public static final String MAX_NUM_CHANGES = "maxNumChanges";
	public static final String DEPARTURE_TIME = "departureTime";
	public static final String ARRIVAL_TIME = "arrivalTime";
	public static final String BARRIER_FREE = "barrierfree";
	public static final String WALKING_SPEED = "walkingSpeed";
	public static final String MODAL_TYPES = "modalTypes";

	private int maxNumResults;
	/**
	 * Starts at -1 until it is set. maxNumResults and the two times start at 0, and barrier-free
	 * starts at false.
	 */
	private int maxNumChanges = -1;
	private long departureTime;
	private long arrivalTime;
	private boolean isBarrierFree;
	private Speed walkingSpeed;
	/**
	 * The setter stores the caller's list itself. equals compares it with the list's own equals,
	 * so order and duplicates matter: [bus, tram] differs from [tram, bus].
	 */
	private ArrayList<String> modalTypes;

	public int getMaxNumChanges()
	{
		return maxNumChanges;
	}

	public void setMaxNumChanges(final int maxNumChanges)
	{
		this.maxNumChanges = maxNumChanges;
	}

	/**
	 * @return the departureTime
	 */
	public long getDepartureTime()
	{

		return departureTime;
	}

	/**
	 * @param departureTime
	 *            the departureTime to set
	 */
	public void setDepartureTime(final long departureTime)
	{

		this.departureTime = departureTime;
	}

	/**
	 * @return the arrivalTime
	 */
	public long getArrivalTime()
	{

		return arrivalTime;
	}

	/**
	 * @param arrivalTime
	 *            the arrivalTime to set
	 */
	public void setArrivalTime(final long arrivalTime)
	{

		this.arrivalTime = arrivalTime;
	}

	/**
	 * @return the isBarrierFree
	 */
	public boolean isBarrierFree()
	{

		return isBarrierFree;
	}

	/**
	 * @param isBarrierFree
	 *            the isBarrierFree to set
	 */
	public void setBarrierFree(final boolean isBarrierFree)
	{

		this.isBarrierFree = isBarrierFree;
	}

	/**
	 * @return the walkingSpeed
	 */
	public Speed getWalkingSpeed()
	{

		return walkingSpeed;
	}

	/**
	 * @param walkingSpeed
	 *            the walkingSpeed to set
	 */
	public void setWalkingSpeed(final Speed walkingSpeed)
	{

		this.walkingSpeed = walkingSpeed;
	}

	/**
	 * @return the modalTypes
	 */
	public ArrayList<String> getModalTypes()
	{

		return modalTypes;
	}

	/**
	 * @param modalTypes
	 *            the modalTypes to set
	 */
	public void setModalTypes(final ArrayList<String> modalTypes)
	{

		this.modalTypes = modalTypes;
	}

	/**
	 * @return the maxNumResults
	 */
	public int getMaxNumberOfResults()
	{

		return maxNumResults;
	}

	/**
	 * @param maxNumResults
	 *            the maxNumResults to set
	 */
	public void setMaxNumResults(final int maxNumResults)
	{

		this.maxNumResults = maxNumResults;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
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
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Ura3JourneyQuerySettings other = (Ura3JourneyQuerySettings) obj;
		// Compares every setting field, with nulls handled by EqualsBuilder. Walking speed is
		// compared as an enum constant.
		return new EqualsBuilder().append(getMaxNumberOfResults(), other.getMaxNumberOfResults())
			.append(getDepartureTime(), other.getDepartureTime())
			.append(getArrivalTime(), other.getArrivalTime()).append(isBarrierFree(), other.isBarrierFree())
			.append(getMaxNumChanges(), other.getMaxNumChanges())
			.append(getWalkingSpeed(), other.getWalkingSpeed())
			.append(getModalTypes(), other.getModalTypes())
			.isEquals();
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see de.quavatra.realtime.app.ura.query.Ura3Query#toString()
	 */
	@Override
	public String toString()
	{
		// Example: results 5, changes -1, both times 0, speed FAST, barrier-free false and modal
		// types [bus] give "maxNumResults=5, maxNumChanges=-1, departureTime=0, arrivalTime=0,
		// walkingSpeed=fast, barrierfree=false, modalTypes=[bus], ". The walking speed part is
		// omitted when it is null, and the modal types part when the list is null or empty.
		StringBuilder builder = new StringBuilder();
		builder.append(MAX_NUM_RESULTS);
		builder.append("=");
		builder.append(getMaxNumberOfResults());
		builder.append(", ");
		builder.append(MAX_NUM_CHANGES);
		builder.append("=");
		builder.append(getMaxNumChanges());
		builder.append(", ");
		builder.append(DEPARTURE_TIME + "=" + getDepartureTime() + ", ");
		builder.append(ARRIVAL_TIME + "=" + getArrivalTime() + ", ");
		builder.append(getWalkingSpeed() != null ? WALKING_SPEED + "=" + getWalkingSpeed() + ", " : "");
		builder.append(BARRIER_FREE + "=" + isBarrierFree());
		builder.append(", ");
		builder.append(getModalTypes() != null && getModalTypes().size() > 0 ? MODAL_TYPES + "=" + getModalTypes()
			: "");
		// The trailing separator lets a subclass's toString append its own fields directly.
		builder.append(", ");
		return builder.toString();
	}

	public enum Speed
	{

		SLOW,
		MEDIUM,
		FAST;

		@Override
		public String toString()
		{

			// Only the text form is lowercase; name() and valueOf still use SLOW, MEDIUM and FAST.
			return super.toString().toLowerCase();
		}
	}
}

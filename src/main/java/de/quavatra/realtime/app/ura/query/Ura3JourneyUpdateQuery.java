package de.quavatra.realtime.app.ura.query;

/**
 * Identified only by uuid. originalSettings is kept for toString but plays no part in equals.
 */
public class Ura3JourneyUpdateQuery extends Ura3Query {

	public static final String UUID = "uuid";

	private String originalSettings;

	private String uuid;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Ura3JourneyUpdateQuery [");
		builder.append(getUuid() != null ? UUID + "=" + getUuid() + ", " : "");
		builder.append(getOriginalSettings());
		builder.append("]");
		return builder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		// Starts as true, so the identity case needs no assignment and the method has a single
		// return.
		boolean result = true;
		if (this == obj)
		{
			// initial result state is 'true'
		}
		else if (obj == null)
		{
			result = false;
		}
		else if (getClass() != obj.getClass())
		{
			result = false;
		}
		else
		{
			result = equalsImplementation(obj);
		}
		return result;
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
	 * Implementation to compare direct attributes.
	 * 
	 * @param obj
	 *            Object to compare with.
	 * @return 'true' for equality.
	 */
	protected boolean equalsImplementation(final Object obj)
	{
		// The cast holds only because equals has already checked the exact class. A subclass that
		// calls this directly must check the class as well.
		final Ura3JourneyUpdateQuery other = (Ura3JourneyUpdateQuery) obj;
		return getUuid() == null ? other.getUuid() == null : getUuid().equals(other.getUuid());
	}

	/**
	 * Replaces any earlier value; it does not concatenate.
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

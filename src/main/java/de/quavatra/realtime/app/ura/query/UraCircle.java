/*
 * An immutable centre point plus radius in metres that compares by the exact values of its three
 * doubles. Because equals uses ==, a field holding NaN never matches itself, while 0.0 and -0.0
 * match; hashCode folds the same three fields into a seed of 17 through HashUtils.
 */
package de.quavatra.realtime.app.ura.query;

import de.quavatra.realtime.app.util.HashUtils;

/**
 * The circle that is defined by the provided centre and radius
 */
public class UraCircle implements Cloneable
{
	private final double latitude;
	private final double longitude;
	private final double radiusInM;

	public UraCircle(double latitude, double longitude, double radiusInM)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.radiusInM = radiusInM;
	}

	/**
	 * Builds a new circle from the getter values of rhs; a null rhs throws a NullPointerException.
	 */
	public UraCircle(UraCircle rhs)
	{
		this(rhs.getLatitude(), rhs.getLongitude(), rhs.getRadiusInM());
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getRadiusInM()
	{
		return radiusInM;
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = HashUtils.calcHashCode(result, latitude);
		result = HashUtils.calcHashCode(result, longitude);
		result = HashUtils.calcHashCode(result, radiusInM);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (this == obj)
		{
			result = true;
		}
		else if (obj != null)
		{
			if (getClass() == obj.getClass())
			{
				result = equalsImplementation(obj);
			}
		}
		return result;
	}

	/**
	 * Only called from equals after the class check, so the cast cannot fail.
	 */
	protected boolean equalsImplementation(Object obj)
	{
		final UraCircle other = (UraCircle) obj;
		return this.latitude == other.latitude
				&& this.longitude == other.longitude
				&& this.radiusInM == other.radiusInM;
	}

	@Override
	public String toString()
	{
		return "UraCircle [latitude=" + latitude + ", longitude=" + longitude
				+ ", radiusInM=" + radiusInM + "]";
	}
}

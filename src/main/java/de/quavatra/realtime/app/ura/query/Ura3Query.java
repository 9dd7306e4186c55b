package de.quavatra.realtime.app.ura.query;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Base of the URA 3 queries. Holds the client information that
 * {@link Ura3QueryRequestMessageParser} appends to every request: the client id and the client
 * location ("[lat,lon]"), each left out while null.
 */
public class Ura3Query implements Serializable {

	private String clientId;

	private String clientLocation;

	/**
	 * @return the clientId
	 */
	public String getClientId() {

		return clientId;
	}

	/**
	 * @param clientId
	 *            the clientId to set
	 */
	public void setClientId(final String clientId) {

		this.clientId = clientId;
	}

	/**
	 * @return the clientLocation
	 */
	public String getClientLocation() {

		return clientLocation;
	}

	/**
	 * @param clientLocation
	 *            the clientLocation to set, as "[lat,lon]"
	 */
	public void setClientLocation(final String clientLocation) {

		this.clientLocation = clientLocation;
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
		final Ura3Query other = (Ura3Query) obj;
		return new EqualsBuilder()
			.append(getClientId(), other.getClientId())
			.append(getClientLocation(), other.getClientLocation())
				.isEquals();
	}

}

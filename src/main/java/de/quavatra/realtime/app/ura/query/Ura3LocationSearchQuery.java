/*
 * Describes a location search: a search text, the kinds of places to search (stop points,
 * addresses, points of interest) and a result limit. The fields are set through setters. toString
 * lists only the fields that are set, and equals compares all three after the Ura3Query
 * comparison.
 */
package de.quavatra.realtime.app.ura.query;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class Ura3LocationSearchQuery extends Ura3Query {

	/**
	 * Kinds of places a search can cover. toString shows them by constant name, for example
	 * [STOPPOINT, ADDRESS].
	 */
	public enum Mode
	{
		STOPPOINT, ADDRESS, POI;
	}

	public static String SEARCH_STRING = "searchString";
	public static String SEARCH_TYPES = "searchTypes";
	public static String MAX_RESULTS = "maxResults";

	private String searchText;

	private List<Mode> searchTypes;

	private int maxNumberOfResults;

	/**
	 * Default constructor.
	 */
	public Ura3LocationSearchQuery() {

	}

	public Ura3LocationSearchQuery(final Ura3LocationSearchQuery other) {

	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("Ura3LocationSearchQuery [");
		builder.append(getSearchText() != null ? SEARCH_STRING + "=" + getSearchText() + ", " : "");
		// A limit of 0 or below is left out. The default 0 prints nothing, while 10 prints
		// maxResults=10 followed by a comma.
		builder.append(getMaxNumberOfResults() > 0 ? MAX_RESULTS + "=" + getMaxNumberOfResults() + ", " : "");
		builder.append(getSearchTypes() != null ? SEARCH_TYPES + "=" + getSearchTypes() + ", " : "");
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
		final Ura3LocationSearchQuery other = (Ura3LocationSearchQuery) obj;
		// The result of Ura3Query's equals is folded in first. searchTypes is compared with
		// List.equals, so [STOPPOINT, POI] differs from [POI, STOPPOINT]. The search text
		// comparison is case-sensitive.
		return new EqualsBuilder().appendSuper(super.equals(obj))
			.append(getSearchText(), other.getSearchText())
			.append(getSearchTypes(), other.getSearchTypes())
			.append(getMaxNumberOfResults(), other.getMaxNumberOfResults())
				.isEquals();
	}

	/**
	 * @return the searchText
	 */
	public String getSearchText() {

		return searchText;
	}

	/**
	 * @param searchText
	 *            the searchText to set
	 */
	public void setSearchText(final String searchText) {

		this.searchText = searchText;
	}

	/**
	 * @return the searchTypes
	 */
	public List<Mode> getSearchTypes() {

		return searchTypes;
	}

	/**
	 * @param searchTypes
	 *            the searchTypes to set
	 */
	public void setSearchTypes(final List<Mode> searchTypes) {

		this.searchTypes = searchTypes;
	}

	/**
	 * @return the maxNumberOfResults
	 */
	public int getMaxNumberOfResults() {

		return maxNumberOfResults;
	}

	/**
	 * @param maxNumberOfResults
	 *            the maxNumberOfResults to set
	 */
	public void setMaxNumberOfResults(final int maxNumberOfResults) {

		this.maxNumberOfResults = maxNumberOfResults;
	}
}

/*
 * Holds search settings: caps on location, autocomplete and journey results, the list of location
 * search modes, a geocoder suffix and two feature switches. The getters return stored objects
 * directly, so the mode list is shared with the caller and not copied. Unset caps read as 0, unset
 * switches as false, and the list and suffix stay null.
 */
package de.quavatra.realtime.app.util.configuration;

import de.quavatra.realtime.app.ura.query.Ura3LocationSearchQuery;

import java.util.ArrayList;

public class SearchConfig implements ConfigEntity {
	private int maxNumberOfLocationSearchResults;
	private int maxNumberOfLocationAutocompleteSearchResults;
	private int maxNumberOfJourneySearchResults;
	/**
	 * Keeps the order given by the setter, since an ArrayList preserves insertion order. It may
	 * hold duplicate modes.
	 */
	private ArrayList<Ura3LocationSearchQuery.Mode> locationSearchTypes;
	/**
	 * Stored as given with no trimming. It is null until set, so any code that appends it must
	 * handle that.
	 */
	private String geocoderSearchSuffix;
	private boolean addressSearchEnabled;
	private boolean stopCode1SearchEnabled;

	public boolean isStopCode1SearchEnabled() {
		return stopCode1SearchEnabled;
	}

	public void setStopCode1SearchEnabled(boolean stopCode1SearchEnabled) {
		this.stopCode1SearchEnabled = stopCode1SearchEnabled;
	}

	public boolean isAddressSearchEnabled() {
		return addressSearchEnabled;
	}

	public void setAddressSearchEnabled(boolean addressSearchEnabled) {
		this.addressSearchEnabled = addressSearchEnabled;
	}

	public String getGeocoderSearchSuffix() {
		return geocoderSearchSuffix;
	}

	public void setGeocoderSearchSuffix(String geocoderSearchSuffix) {
		this.geocoderSearchSuffix = geocoderSearchSuffix;
	}

	public int getMaxNumberOfLocationSearchResults() {
		return maxNumberOfLocationSearchResults;
	}

	public void setMaxNumberOfLocationSearchResults(int maxNumberOfLocationSearchResults) {
		this.maxNumberOfLocationSearchResults = maxNumberOfLocationSearchResults;
	}

	public int getMaxNumberOfLocationAutocompleteSearchResults() {
		return maxNumberOfLocationAutocompleteSearchResults;
	}

	public void setMaxNumberOfLocationAutocompleteSearchResults(int maxNumberOfLocationAutocompleteSearchResults) {
		this.maxNumberOfLocationAutocompleteSearchResults = maxNumberOfLocationAutocompleteSearchResults;
	}

	public int getMaxNumberOfJourneySearchResults() {
		return maxNumberOfJourneySearchResults;
	}

	public void setMaxNumberOfJourneySearchResults(int maxNumberOfJourneySearchResults) {
		this.maxNumberOfJourneySearchResults = maxNumberOfJourneySearchResults;
	}

	/**
	 * Returns the live list: adding or removing modes through it changes this config for every
	 * other reader.
	 */
	public ArrayList<Ura3LocationSearchQuery.Mode> getLocationSearchTypes() {
		return locationSearchTypes;
	}

	public void setLocationSearchTypes(ArrayList<Ura3LocationSearchQuery.Mode> locationSearchTypes) {
		this.locationSearchTypes = locationSearchTypes;
	}
}

package de.quavatra.realtime.app.util;

import android.location.Address;

import com.google.android.m4b.maps.model.LatLng;

import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.StopPoint;

import java.util.ArrayList;
import java.util.List;

public class AddressUtils {

	private final static String TAG = AddressUtils.class.getName();
	private static final String UNNAMED_ROAD = "unnamed Road";
	private static AddressUtils addressUtils;

	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static AddressUtils getInstance() {
		if (addressUtils == null) {
			addressUtils = new AddressUtils();
		}
		return addressUtils;
	}

	/**
	 * Converts a list of Android-Addresses to URA-Addresses. All converted addresses with an empty description are
	 * filtered out.
	 */
	public ArrayList<Location> convertToUraAddresses(List<Address> addresses) {
		if (Log.D) Log.d(TAG, "convertToUraAddresses()");
		ArrayList<Location> uraAddresses = new ArrayList<Location>();

		for (Address address : addresses) {
			LatLng location = new LatLng(address.getLatitude(), address.getLongitude());
			Address oAddress = address;
			de.quavatra.realtime.app.ura.response.data.Address uraAddress = convertToUraAddress(location, oAddress);

			// Entries whose description comes out empty are dropped, so the result can be shorter
			// than the input.
			if (!uraAddress.getDescription().equals("")) {
				uraAddresses.add(uraAddress);
			}
		}

		return uraAddresses;
	}

	/**
	 * Converts an Android-Address to an URA-Address.
	 * 
	 * @param location
	 *            LatLng
	 * @param address
	 *            the address
	 * @return de.quavatra.realtime.app.ura.response.data.Address
	 */
	public de.quavatra.realtime.app.ura.response.data.Address convertToUraAddress(LatLng location, Address address) {
		if (Log.D) Log.d(TAG, "convertToUraAddress()");
		de.quavatra.realtime.app.ura.response.data.Address uraAddress = new de.quavatra.realtime.app.ura.response.data.Address();
		uraAddress.setLatitude(location.latitude);
		uraAddress.setLongitude(location.longitude);
		uraAddress.setCountry(address.getCountryName());
		uraAddress.setZipCode(address.getPostalCode());
		// State is always empty; country, zip code and city are passed through and may be null.
		uraAddress.setState("");
		// A thoroughfare of "unnamed Road" in any case leaves the street name unset. A null
		// thoroughfare does not match, so null is set.
		if (!UNNAMED_ROAD.equalsIgnoreCase(address.getThoroughfare())) uraAddress.setStreetName(address.getThoroughfare());
		// A missing house number becomes an empty string, not null.
		if (address.getSubThoroughfare() != null) {
			uraAddress.setStreetNumber(address.getSubThoroughfare());
		} else {
			uraAddress.setStreetNumber("");
		}
		uraAddress.setCity(address.getLocality());
		uraAddress.setType("Address");
		return uraAddress;
	}

	/**
	 * Merges two list (searchResultList + addresses) together and returns a new list containing the elements of both list in one.
	 */

	public List<Location> mergeResultList(List<Location> searchResultList, List<Location> addresses) {
		// Addresses go directly after the last StopPoint of the search results. Example: [Stop,
		// Stop, Poi] + [A1, A2] gives [Stop, Stop, A1, A2, Poi].
		List<Location> mergedResult;
		// if there is only one of the two lists filled, return this list. No
		// need for merging both to one list
		if (searchResultList == null || searchResultList.size() == 0) {
			// The non-empty list itself is returned, not a copy. If both lists are null or empty,
			// addresses is returned, which may be null.
			mergedResult = addresses;
		} else if (addresses == null || addresses.size() == 0) {
			mergedResult = searchResultList;
		} else { // merge both lists together
			// A new list is built only here, so neither input is modified by the merge.
			mergedResult = new ArrayList<Location>();
			mergedResult.addAll(searchResultList);
			int index = -1;
			for (int i = 0; i < mergedResult.size(); i++) {
				if (mergedResult.get(i) instanceof StopPoint) {
					index = i;
				}
			}
			// A result list could exist but do not contains any entry of the
			// stopPoint list and so the index is -1. In this case we just add
			// the address list at the end
			if (index != -1) {
				mergedResult.addAll(index + 1, addresses);
			} else {
				mergedResult.addAll(addresses);
			}
		}
		return mergedResult;
	}
}

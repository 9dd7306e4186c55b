/*
 * Turns coordinates or free text into Android Address lists through the platform Geocoder, using
 * one lazily created shared instance. getAddressesForLocation does the reverse lookup, and
 * getAddressesForSearchString does a forward lookup limited to the box supplied by
 * OperationAreaProvider. queryGoogleMaps sends an HTTP GET to the Google geocode JSON endpoint and
 * returns the raw response. GoogleMapsParser turns such a JSON body into Address objects, taking
 * at most maxResults results and filling fields from their address components. Lookup failures are
 * logged and give null rather than an exception.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.m4b.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderUtils {
	/**
	 * Created on the first getInstance call; the class holds no other state, so every caller
	 * shares the same object.
	 */
	private static GeocoderUtils geocoderUtils;
	private static final String TAG = GeocoderUtils.class.getName();
	/**
	 * The default locale's language code is joined onto this pattern before String.format runs, so
	 * only %1$f and %2$f are placeholders.
	 */
	private static final String GOOGLE_QUERY_URL = "http://maps.googleapis.com/maps/api/geocode/json?" + "latlng=%1$f,%2$f&sensor=false&language=";

	public static GeocoderUtils getInstance() {
		if (geocoderUtils == null) {
			geocoderUtils = new GeocoderUtils();
		}
		return geocoderUtils;
	}

	/**
	 * Returns null only when the request throws IOException; an HTTP error status still comes back
	 * as a response object.
	 */
	private HttpResponse queryGoogleMaps(LatLng latLng) {
		if (Log.D) {
			Log.d(TAG, "queryGoogleMaps()");
		}

		// Locale.ENGLISH keeps a '.' as the decimal separator. A default locale such as German
		// would print commas and split the latlng pair. For example, 52.52 and 13.405 give
		// "latlng=52.520000,13.405000", followed by the default locale's language code.
		final String url = String.format(Locale.ENGLISH, GeocoderUtils.GOOGLE_QUERY_URL + Locale.getDefault().getLanguage(), latLng.latitude, latLng.longitude);
		final HttpGet get = new HttpGet(url);
		// A new client is built for every call, and nothing is shared between requests.
		final HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = client.execute(get);
		} catch (final IOException e) {
			if (Log.E) {
				Log.e(TAG, "queryGoogleMaps() ", e);
			}
		}
		return response;
	}

	/**
	 * Returns null, not an empty list, when no Geocoder backend is present or the lookup throws;
	 * out-of-range coordinates make Geocoder throw IllegalArgumentException, which is caught here.
	 */
	public List<Address> getAddressesForLocation(LatLng latLng, int maxResults, Context context) {
		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

		if (Geocoder.isPresent()) {
			try {
				return geoCoder.getFromLocation(latLng.latitude, latLng.longitude, maxResults);
			} catch (final IOException | IllegalArgumentException e) {
				if (Log.E) {
					Log.e(TAG, "getAddressesForLocation()" + e.getMessage());
				}
			}
		}
		return null;
	}

	public List<Address> getAddressesForSearchString(String searchString, int maxResults, Context context) {
		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

		// searchString must be non-null; an empty string skips the lookup and gives null.
		if (Geocoder.isPresent() && !searchString.isEmpty()) {
			try {
				// Geocoder reads the four values as lower-left latitude, lower-left longitude,
				// upper-right latitude and upper-right longitude, so the array must hold four
				// non-null values in that order.
				Double[] operationArea = OperationAreaProvider.getInstance().getOperationArea();
				return geoCoder.getFromLocationName(searchString, maxResults, operationArea[0], operationArea[1], operationArea[2], operationArea[3]);
			} catch (final IOException | IllegalArgumentException e) {
				if (Log.E) {
					Log.e(TAG, "getAddressesForSearchString() " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Static helpers that map a geocode JSON body onto Address objects; the private constructor
	 * keeps it from being instantiated.
	 */
	static class GoogleMapsParser {
		private static final String RESULTS_FIELD = "results";
		private static final String STATUS_FIELD = "status";
		private static final String STATUS_OK = "OK";
		private static final String GEOMETRY_FIELD = "geometry";
		private static final String LOCATION_FIELD = "location";
		private static final String LAT_FIELD = "lat";
		private static final String LNG_FIELD = "lng";
		private static final String TYPES_FIELD = "types";
		private static final String TYPE_STREET_NUMBER = "street_number";
		private static final String TYPE_ROUTE = "route";
		private static final String TYPE_LOCALITY = "locality";
		private static final String TYPE_POSTAL_CODE = "postal_code";
		private static final String TYPE_COUNTRY = "country";
		private static final String FIELD_LONG_NAME = "long_name";
		private static final String FIELD_SHORT_NAME = "short_name";
		private static final String FIELD_ADDRESS_COMPONENTS = "address_components";

		private GoogleMapsParser() {
			super();
		}

		/**
		 * Returns null for any status other than OK (compared ignoring case), and a possibly empty
		 * list for OK. For example, 5 results with maxResults 3 give the entries at indexes 0 to
		 * 2; maxResults 0 gives an empty list.
		 */
		private static List<Address> parseResponse(String response, int maxResults) throws JSONException {
			List<Address> addresses = null;
			final JSONObject jsonResult = new JSONObject(response);
			final String status = jsonResult.getString(GoogleMapsParser.STATUS_FIELD);
			if (GoogleMapsParser.STATUS_OK.equalsIgnoreCase(status)) {
				addresses = new ArrayList<>();
				final JSONArray results = jsonResult.getJSONArray(GoogleMapsParser.RESULTS_FIELD);
				if (results.length() > 0) {
					for (int index = 0; index < results.length() && index < maxResults; index++) {
						final Address address = GoogleMapsParser.parseAddressJson(results.getJSONObject(index));
						addresses.add(address);
					}
				}
			}
			return addresses;
		}

		/**
		 * A result missing geometry, location, lat, lng or address_components throws
		 * JSONException, which aborts the whole parseResponse call.
		 */
		private static Address parseAddressJson(JSONObject addressJson) throws JSONException {
			final Address address = new Address(Locale.getDefault());

			address.setLatitude(addressJson.getJSONObject(GoogleMapsParser.GEOMETRY_FIELD).getJSONObject(GoogleMapsParser.LOCATION_FIELD).getDouble(GoogleMapsParser.LAT_FIELD));
			address.setLongitude(addressJson.getJSONObject(GoogleMapsParser.GEOMETRY_FIELD).getJSONObject(GoogleMapsParser.LOCATION_FIELD).getDouble(GoogleMapsParser.LNG_FIELD));

			final JSONArray addressComponents = addressJson.getJSONArray(GoogleMapsParser.FIELD_ADDRESS_COMPONENTS);
			// Components are applied in array order, so a later component of the same type
			// overwrites the field an earlier one set.
			for (int index = 0; index < addressComponents.length(); index++) {
				final JSONObject component = addressComponents.getJSONObject(index);
				GoogleMapsParser.parseComponent(component, address);
			}
			return address;
		}

		/**
		 * A component can list several types, and each known type sets its field. Locality and
		 * country take short_name, while postal code, route and street number take long_name.
		 */
		private static void parseComponent(JSONObject component, Address address) throws JSONException {
			final JSONArray types = component.getJSONArray(GoogleMapsParser.TYPES_FIELD);
			for (int i = 0; i < types.length(); i++) {
				switch (types.getString(i)) {
					case TYPE_LOCALITY:
						address.setLocality(component.getString(FIELD_SHORT_NAME));
						break;
					case TYPE_COUNTRY:
						address.setCountryName(component.getString(FIELD_SHORT_NAME));
						break;
					case TYPE_POSTAL_CODE:
						address.setPostalCode(component.getString(FIELD_LONG_NAME));
						break;
					case TYPE_ROUTE:
						address.setThoroughfare(component.getString(FIELD_LONG_NAME));
						break;
					case TYPE_STREET_NUMBER:
						address.setSubThoroughfare(component.getString(FIELD_LONG_NAME));
						break;
					// Any other type leaves the address unchanged.
					default:
						break;
				}
			}
		}
	}
}

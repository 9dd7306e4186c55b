/*
 * Turns a JSON server response into a UraResponseEntity and writes Journey and Location objects
 * back to JSON. parseData reads the top-level "type" string and uses it to pick the target class
 * (search results, a journey or a location), then hands the whole string to a Gson instance built
 * by getGson with the custom type adapters registered. Malformed JSON becomes a UraException with
 * code 10. Input that is not an object, has no type, or has an unrecognised type yields null.
 */
package de.quavatra.realtime.app.ura.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.response.adapter.GeoCoordinateAdapter;
import de.quavatra.realtime.app.ura.response.adapter.JourneyElementAdapter;
import de.quavatra.realtime.app.ura.response.adapter.JourneyElementAdapterWrapper;
import de.quavatra.realtime.app.ura.response.adapter.LocationAdapter;
import de.quavatra.realtime.app.ura.response.adapter.MessageAdapter;
import de.quavatra.realtime.app.ura.response.adapter.RouteInstructionAdapter;
import de.quavatra.realtime.app.ura.response.adapter.SearchResultAdapter;
import de.quavatra.realtime.app.ura.response.data.GeoCoordinate;
import de.quavatra.realtime.app.ura.response.data.Journey;
import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.Message;
import de.quavatra.realtime.app.ura.response.data.RouteInstruction;
import de.quavatra.realtime.app.ura.response.data.SearchResults;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

public class Ura3GsonResponseParser {

	private static final String TAG = Ura3GsonResponseParser.class
			.getSimpleName();
	
	/**
	 * This key holds the string value that selects the target class in parseData.
	 */
	private static final String TYPE_OBJECT_NAME = "type";
	/**
	 * The three search-style type values all deserialize to SearchResults.
	 */
	private static final String JOURNEY_RESPONSE = "JourneyResults";
	private static final String JOURNEY_ALTERNATIVES_RESPONSE = "JourneyAlternativeResults"; 
	private static final String LOCATION_RESPONSE  = "LocationResults";
	
	/**
	 * These six values are the location kinds accepted by isLocationType; all of them deserialize
	 * through Location.class.
	 */
	private static final String ADDRESS = "Address";
	private static final String JOURNEY = "Journey";
	private static final String POI = "Poi";
	private static final String STOP = "Stop";
	private static final String STOP_POINT = "StopPoint";
	private static final String POSITION = "Position";
	private static final String MY_LOCATION = "MyLocation";

	public UraResponseEntity parseData(String data) {
		if (Log.D)
			Log.d(TAG, "parseData()");
		
		// A new Gson with all adapters is built on every call.
		Gson gson = getGson();
		try {
			JsonParser parser = new JsonParser();
			// The input is parsed twice, once to test for an object and once to read it. Malformed
			// input raises JsonSyntaxException at this point, which is caught below.
			if (parser.parse(data).isJsonObject()){
				JsonObject object = parser.parse(data).getAsJsonObject();
				JsonElement typeElement = object.get(TYPE_OBJECT_NAME);
			    if(typeElement!=null) {
			    	if(
			    			typeElement.getAsString().equals(LOCATION_RESPONSE) || 
			    			typeElement.getAsString().equals(JOURNEY_RESPONSE) || 
			    			typeElement.getAsString().equals(JOURNEY_ALTERNATIVES_RESPONSE)){
						// SearchResultAdapter, registered in getGson, handles this conversion.
						return gson.fromJson(data, new TypeToken<SearchResults>(){}.getType());
					} else if(typeElement.getAsString().equals(JOURNEY)){
						return gson.fromJson(data, new TypeToken<Journey>(){}.getType());
					}else if(isLocationType(typeElement.getAsString())){
						// LocationAdapter, registered for Location.class, handles this conversion.
						return gson.fromJson(data, Location.class);
					}
				}
			}
		}catch(JsonSyntaxException e) {
			if(Log.E)
				Log.e(TAG, e.toString());
			// The exception carries code 10 and the raw response text for diagnosis.
			throw UraException
					.newResponseException(
							"The server response cannot be parsed.\n"
									+ "JSON string was:\n" + data,
							10, data);
		}
		
		// Callers must handle null for arrays or primitives, a missing type field, or an unknown
		// type value.
		return null;
	}
	
	private boolean isLocationType(String type) {
		// The match is exact and case-sensitive, so "stop" does not match "Stop".
		if(type.equals(ADDRESS) || type.equals(POI) || type.equals(STOP) || type.equals(STOP_POINT) || type.equals(POSITION) || type.equals(MY_LOCATION))
			return true;
		return false;
	}

	public String writeJourneyData(Journey journey) {
		if (Log.D)
			Log.d(TAG, "writeJourneyData()");
		
		// Uses the same adapter set as parseData.
		return getGson().toJson(journey);
	}
	
	public String writeLocationData(Location location) {
		if (Log.D)
			Log.d(TAG, "writeLocationData()");
		
		return getGson().toJson(location);
	}
	

	/**
	 * Registers one adapter per data class. The JourneyElement adapter is wrapped in
	 * JourneyElementAdapterWrapper rather than registered directly.
	 */
	private Gson getGson(){
		if (Log.D)
			Log.d(TAG, "getGson()");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(RouteInstruction.class, new RouteInstructionAdapter());
		gsonBuilder.registerTypeAdapter(GeoCoordinate.class, new GeoCoordinateAdapter());
		gsonBuilder.registerTypeAdapter(Location.class, new LocationAdapter());
		gsonBuilder.registerTypeAdapter(JourneyElement.class, new JourneyElementAdapterWrapper(new JourneyElementAdapter()));
		gsonBuilder.registerTypeAdapter(Message.class, new MessageAdapter());
		gsonBuilder.registerTypeAdapter(SearchResults.class, new SearchResultAdapter());
		return gsonBuilder.create();
	}

}

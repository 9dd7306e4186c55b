/*
 * Converts a GeoCoordinate to and from a two-element JSON array for Gson, with latitude at index 0
 * and longitude at index 1. deserialize reads those two positions into a new GeoCoordinate, and
 * serialize builds the same two-number list and hands it to the Gson context to become a
 * JsonArray. Elements after the first two are ignored when reading.
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.response.data.GeoCoordinate;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class GeoCoordinateAdapter implements JsonDeserializer<GeoCoordinate>,
        JsonSerializer<GeoCoordinate> {

    private static final String TAG = GeoCoordinateAdapter.class.getSimpleName();

    public GeoCoordinate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "deserialize()");
        }
        // A non-array element makes getAsJsonArray throw, and an array with fewer than two entries
        // makes get throw; e.g. [52.5, 13.4] yields latitude 52.5 and longitude 13.4.
        JsonArray array = json.getAsJsonArray();
        GeoCoordinate geoCoordinate = new GeoCoordinate();
        double latitude = array.get(0).getAsDouble();
        geoCoordinate.setLatitude(latitude);
        double longitude = array.get(1).getAsDouble();
        geoCoordinate.setLongitude(longitude);
        return geoCoordinate;
    }

    public JsonElement serialize(GeoCoordinate src, Type typeOfSrc,
            JsonSerializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "serialize()");
        }
        double latitude = src.getLatitude();
        double longitude = src.getLongitude();
        // Written as [latitude, longitude], the order deserialize reads
        Collection<Double> coordinateArray = new ArrayList<Double>();
        coordinateArray.add(latitude);
        coordinateArray.add(longitude);
        // The context turns the list of Doubles into a plain JSON array of two numbers.
        JsonArray array = ctx.serialize(coordinateArray).getAsJsonArray();
        return array;
    }

}

/*
 * Gson adapter for the Location hierarchy that tags each serialized object with its concrete
 * class's simple name under "type" and uses that tag to pick the subclass when reading. On
 * reading, a StopPointRef is also passed to the static stopPointReferenceConverter on Ura3Client,
 * and the StopPoint it returns replaces the reference. When the converter returns null, the
 * unresolved StopPointRef is returned unchanged.
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.Ura3Client;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.StopPointRef;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;

public class LocationAdapter implements JsonDeserializer<Location>, JsonSerializer<Location> {

    private static final String TAG = LocationAdapter.class.getSimpleName();

    public JsonElement serialize(Location src, Type typeOfSrc,
            JsonSerializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "serialize()");
        }
        JsonElement json = ctx.serialize(src, src.getClass());
        Class<? extends Location> clazz = src.getClass();
        String type = clazz.getSimpleName();
        // The tag overwrites any existing "type" member of the serialized object.
        json.getAsJsonObject().add("type", new JsonPrimitive(type));
        return json;
    }

    public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
            throws JsonParseException {
        if (Log.D) {
            Log.d(TAG, "deserialize()");
        }
        // The object must carry a "type" string; without it get returns null and this line throws
        // NullPointerException.
        String type = json.getAsJsonObject().get("type").getAsString();
        try {
            Class<?> klass = Class.forName(UraResponseEntity.class.getPackage().getName() + "."
                    + type);
            Location location = ctx.deserialize(json, klass);
            // The cast is reached only for the exact tag "StopPointRef", which loads the
            // StopPointRef class in the same package.
            if (type.equals("StopPointRef")) {
                StopPointRef sr = (StopPointRef) location;
                StopPoint sp = Ura3Client.stopPointReferenceConverter.convert(sr);
                if (sp != null)
                    location = sp;
            }
            return location;
        } catch (ClassNotFoundException cnf) {
            // An unknown tag becomes a JsonParseException, with the class-lookup failure kept as
            // its cause.
            throw new JsonParseException("Unknown element type: " + type, cnf);
        }
    }

}

/*
 * Serializes and deserializes the JourneyElement hierarchy polymorphically by tagging each JSON
 * object with a "type" property that holds the concrete class's simple name. serialize writes the
 * object using its runtime class and then adds the tag. deserialize reads the tag back, loads the
 * class of that name from the package of UraResponseEntity, and lets Gson build that class.
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;

public class JourneyElementAdapter implements JsonDeserializer<JourneyElement>,
        JsonSerializer<JourneyElement> {

    private static final String TAG = JourneyElementAdapter.class.getSimpleName();

    public JsonElement serialize(JourneyElement src, Type typeOfSrc,
            JsonSerializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "serialize()");
        }
        // Using the runtime class rather than typeOfSrc makes Gson write the subclass's own
        // fields.
        JsonElement json = ctx.serialize(src, src.getClass());
        Class<? extends JourneyElement> clazz = src.getClass();
        String type = clazz.getSimpleName();
        // JsonObject.add replaces an existing member, so the tag overwrites any "type" field the
        // object already produced.
        json.getAsJsonObject().add("type", new JsonPrimitive(type));
        return json;
    }

    public JourneyElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
            throws JsonParseException {
        if (Log.D) {
            Log.d(TAG, "deserialize()");
        }
        // A missing "type" makes get return null, so this line throws NullPointerException rather
        // than JsonParseException.
        String type = json.getAsJsonObject().get("type").getAsString();
        try {
            // e.g. a tag of "JourneyTripElement" loads the class of that simple name in the same
            // package as UraResponseEntity.
            Class<?> klass = Class.forName(UraResponseEntity.class.getPackage().getName() + "."
                    + type);
            return ctx.deserialize(json, klass);
        } catch (ClassNotFoundException cnf) {
            throw new JsonParseException("Unknown element type: " + type, cnf);
        }
    }

}

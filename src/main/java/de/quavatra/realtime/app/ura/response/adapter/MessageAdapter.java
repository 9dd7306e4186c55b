/*
 * Tags Message subclasses in JSON with a shortened type name and resolves that name back to a
 * class when reading. Writing removes "Message" from the class's simple name, and deserialize
 * appends "Message" again before loading the class from the package of UraResponseEntity. The two
 * directions therefore have to stay in step for a round trip to work.
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.response.data.Message;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;

public class MessageAdapter implements JsonDeserializer<Message>, JsonSerializer<Message> {

    private static final String TAG = MessageAdapter.class.getSimpleName();

    public JsonElement serialize(Message src, Type typeOfSrc,
            JsonSerializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "serialize()");
        }
        JsonElement json = ctx.serialize(src, src.getClass());
        Class<? extends Message> clazz = src.getClass();
        String type = clazz.getSimpleName();
        // replace removes every occurrence of "Message", not just the suffix; e.g. a class named
        // TextMessage is tagged "Text".
        type = type.replace("Message", "");
        json.getAsJsonObject().add("type", new JsonPrimitive(type));
        return json;
    }

    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
            throws JsonParseException {
        if (Log.D) {
            Log.d(TAG, "deserialize()");
        }
        // A missing "type" property makes get return null and this line throw.
        String type = json.getAsJsonObject().get("type").getAsString();
        try {
            // e.g. a tag of "Text" loads TextMessage from the package of UraResponseEntity; an
            // unknown tag produces a JsonParseException that names only the short tag.
            Class<?> klass = Class.forName(UraResponseEntity.class.getPackage().getName() + "."
                    + type + "Message");
            return ctx.deserialize(json, klass);
        } catch (ClassNotFoundException cnf) {
            throw new JsonParseException("Unknown element type: " + type, cnf);
        }
    }

}

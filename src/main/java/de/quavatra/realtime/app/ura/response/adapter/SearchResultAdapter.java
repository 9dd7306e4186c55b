/*
 * Gson adapter for SearchResults that stores the runtime class's simple name in a "type" property
 * when writing and uses that name to choose the class when reading. deserialize builds the class
 * name by prefixing the tag with the package of UraResponseEntity, so a subtype only resolves if
 * it lives in that package.
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.response.data.SearchResults;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;

public class SearchResultAdapter implements JsonDeserializer<SearchResults>,
        JsonSerializer<SearchResults> {

    private static final String TAG = SearchResultAdapter.class.getSimpleName();

    public JsonElement serialize(SearchResults src, Type typeOfSrc,
            JsonSerializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "serialize()");
        }
        JsonElement json = ctx.serialize(src, src.getClass());
        Class<? extends SearchResults> clazz = src.getClass();
        String type = clazz.getSimpleName();
        // The tag replaces any "type" member that the class's own fields produced.
        json.getAsJsonObject().add("type", new JsonPrimitive(type));
        return json;
    }

    public SearchResults deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
            throws JsonParseException {
        if (Log.D) {
            Log.d(TAG, "deserialize()");
        }
        // A missing "type" property makes get return null, so this line throws
        // NullPointerException rather than JsonParseException.
        String type = json.getAsJsonObject().get("type").getAsString();
        try {
            Class<?> klass = Class.forName(UraResponseEntity.class.getPackage().getName() + "."
                    + type);
            return ctx.deserialize(json, klass);
        } catch (ClassNotFoundException cnf) {
            // An unresolvable tag surfaces as a JsonParseException, with the
            // ClassNotFoundException as its cause.
            throw new JsonParseException("Unknown element type: " + type, cnf);
        }
    }

}

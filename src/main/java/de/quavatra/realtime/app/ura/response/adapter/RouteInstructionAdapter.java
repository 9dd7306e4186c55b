/*
 * Maps a RouteInstruction to and from a positional JSON array rather than an object. Six leading
 * fields are required in a fixed order: instruction text, length, position, time, length caption
 * and earth direction. Azimuth, turn type and turn angle may follow. serialize writes the same
 * positions, so any change to an index's meaning must be made in both methods.
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.response.data.RouteInstruction;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class RouteInstructionAdapter implements JsonDeserializer<RouteInstruction>,
        JsonSerializer<RouteInstruction> {

    private static final String TAG = RouteInstructionAdapter.class.getSimpleName();

    public RouteInstruction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "deserialize()");
        }
        // An array with fewer than six elements makes get throw; e.g. ["Turn left", 120, 4, 30,
        // "120 m", "N"] fills the required fields and leaves the optional ones unset.
        JsonArray array = json.getAsJsonArray();
        RouteInstruction routeInstruction = new RouteInstruction();
        routeInstruction.setInstruction(array.get(0).getAsString());
        routeInstruction.setLength(array.get(1).getAsInt());
        routeInstruction.setPosition(array.get(2).getAsInt());
        routeInstruction.setTime(array.get(3).getAsInt());
        routeInstruction.setLengthCaption(array.get(4).getAsString());
        routeInstruction.setEarthDirection(array.get(5).getAsString());
        // Trailing fields are optional
        if (array.size() >= 7) {
            routeInstruction.setAzimuth(array.get(6).getAsDouble());
        }
        // Positions are fixed, so turn type at index 7 can only be present when azimuth at index 6
        // is also present.
        if (array.size() >= 8) {
            routeInstruction.setTurnType(array.get(7).getAsString());
        }
        if (array.size() >= 9) {
            routeInstruction.setTurnAngle(array.get(8).getAsDouble());
        }
        return routeInstruction;
    }

    public JsonElement serialize(RouteInstruction src, Type typeOfSrc,
            JsonSerializationContext ctx) {
        if (Log.D) {
            Log.d(TAG, "serialize()");
        }
        Collection<Object> array = new ArrayList<Object>();
        array.add(src.getInstruction());
        array.add(src.getLength());
        array.add(src.getPosition());
        array.add(src.getTime());
        array.add(src.getLengthCaption());
        array.add(src.getEarthDirection());
        // Azimuth is always written, so the output has at least seven elements and the reader's
        // size check picks it up again.
        array.add(src.getAzimuth());
        // Turn type and turn angle are written together or not at all, so the output has either 7
        // or 9 elements.
        if (src.getTurnType() != null) {
            array.add(src.getTurnType());
            array.add(src.getTurnAngle());
        }
        JsonArray jsonArray = ctx.serialize(array).getAsJsonArray();
        return jsonArray;
    }

}

/*
 * Parses app data from JSON with Gson. getAboutData reads a raw Android resource into a list of
 * AboutInfoElement. getJourneySearchPresetsFromJson parses a JSON string into JourneySearchPreset
 * objects, using a runtime type adapter so that polymorphic Location fields come back as their
 * concrete subclasses.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.quavatra.realtime.app.model.AboutInfoElement;
import de.quavatra.realtime.app.model.bookmarks.JourneySearchPreset;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import de.quavatra.realtime.app.ura.response.data.Address;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.MyLocation;
import de.quavatra.realtime.app.ura.response.data.Poi;
import de.quavatra.realtime.app.ura.response.data.Position;
import de.quavatra.realtime.app.ura.response.data.Stop;
import de.quavatra.realtime.app.ura.response.data.StopPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocalJsonHelper {

    public static ArrayList<AboutInfoElement> getAboutData(Context context, int aboutDataId) {
        Gson gson = new GsonBuilder().create();

        // The anonymous TypeToken subclass keeps the generic element type, which plain List.class
        // would lose. With the full type, Gson builds AboutInfoElement objects instead of maps,
        // and Gson builds its default ArrayList for the list.
        Type type = new TypeToken<List<AboutInfoElement>>() {
        }.getType();
        InputStream is = context.getResources().openRawResource(aboutDataId);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            return gson.fromJson(reader, type);
        } finally {
            // The reader is closed in finally, so the raw resource stream is released even when
            // parsing throws. Errors while closing are swallowed so they cannot hide the parse
            // result or its exception.
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }


    public static List<JourneySearchPreset> getJourneySearchPresetsFromJson(String json) {
        RuntimeTypeAdapterFactory<Location> runtimeTypeAdapterFactory = getRuntimeTypeAdapterFactoryForLocationTypes();
        Type listType = new TypeToken<List<JourneySearchPreset>>() {
        }.getType();
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(runtimeTypeAdapterFactory).create();
        // A null json string yields null, following Gson's handling of null input.
        return gson.fromJson(json, listType);
    }


    private static RuntimeTypeAdapterFactory<Location> getRuntimeTypeAdapterFactoryForLocationTypes() {
        // Each Location is tagged by a "type" property holding the subclass's simple name. For
        // example, {"type":"StopPoint", ...} is read as a StopPoint. A label not registered here
        // makes the factory reject the JSON during parsing.
        return RuntimeTypeAdapterFactory.of(Location.class, "type")
                .registerSubtype(MyLocation.class, MyLocation.class.getSimpleName())
                .registerSubtype(Address.class, Address.class.getSimpleName())
                .registerSubtype(StopPoint.class, StopPoint.class.getSimpleName())
                .registerSubtype(Stop.class, Stop.class.getSimpleName())
                .registerSubtype(Poi.class, Poi.class.getSimpleName())
                .registerSubtype(Position.class, Position.class.getSimpleName());
    }
}

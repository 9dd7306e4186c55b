package de.quavatra.realtime.app;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;

/**
 * Writes the stops of the URA stand-in's network (stubs/ura-server/network.json) into the app's static stop data,
 * as the static data download does for each stop record, for tests of jobs that read it.
 */
public final class StandInStops {

    private StandInStops() {
    }

    public static void load(Context context) throws Exception {
        StaticMapDataFacadeSync stopData = new StaticMapDataFacadeSync(context);
        try (Reader reader = new FileReader("stubs/ura-server/network.json")) {
            for (JsonElement element : new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("stops")) {
                JsonObject stop = element.getAsJsonObject();
                UraStopInformationResponse info = new UraStopInformationResponse();
                info.setStopId(stop.get("id").getAsString());
                info.setStopPointName(stop.get("name").getAsString());
                info.setStopCode1(stop.get("code1").getAsString());
                info.setStopCode2("");
                info.setStopPointType("STBC");
                info.setTowards(stop.get("towards").getAsString());
                info.setStopPointIndicator(stop.get("indicator").getAsString());
                info.setBearing(stop.get("bearing").getAsInt());
                info.setLatitude(stop.get("lat").getAsDouble());
                info.setLongitude(stop.get("lon").getAsDouble());
                stopData.addStopPoint(info);
            }
        }
    }
}

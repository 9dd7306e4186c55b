/*
 * Wraps a JourneyElementAdapter so that trip elements read from JSON have their modal type
 * rewritten from an older naming scheme into a lower-case "mode/submode" string. Serialization
 * passes straight through to the wrapped adapter, so written JSON keeps whatever modal type the
 * element currently holds. The conversion tries three rules in order: an IndividualMode prefix, a
 * fixed prefix table, then a generic split on "/".
 */
package de.quavatra.realtime.app.ura.response.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JourneyElementAdapterWrapper implements JsonDeserializer<JourneyElement>,
        JsonSerializer<JourneyElement> {

    private static final String TAG = JourneyElementAdapterWrapper.class.getSimpleName();

    private final JourneyElementAdapter journeyElementAdapter;

    public JourneyElementAdapterWrapper(JourneyElementAdapter journeyElementAdapter) {
        if (Log.V) {
            Log.v(TAG, "new JourneyElementAdapterWrapper()");
        }
        // Rejecting null here means the two delegating methods never need to check the wrapped
        // adapter.
        if (journeyElementAdapter == null) {
            throw new IllegalArgumentException("You may not create a wrapper for a null object.");
        }

        this.journeyElementAdapter = journeyElementAdapter;
    }

    @Override
    public JsonElement serialize(JourneyElement src, Type typeOfSrc, JsonSerializationContext ctx) {
        return journeyElementAdapter.serialize(src, typeOfSrc, ctx);
    }

    @Override
    public JourneyElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) {
        // Extract old modal type and convert it
        JourneyElement journeyElement = journeyElementAdapter.deserialize(json, typeOfT, ctx);
        if (journeyElement instanceof JourneyTripElement) {
            String oldModalType = ((JourneyTripElement) journeyElement).getModalType();
            ((JourneyTripElement) journeyElement).setModalType(convertOldModalTypeToNew(oldModalType));
        }

        return journeyElement;
    }

    /**
     * Expects a non-null modal type, because startsWith is called on it at once.
     */
    private String convertOldModalTypeToNew(String oldModalType) {
        // e.g. "IndividualMode/Walk" drops the 14-character prefix and the "/" after it and
        // returns "walk/"; a value that is exactly "IndividualMode" makes substring throw.
        if (oldModalType.startsWith("IndividualMode")) {
            // Skips the prefix and the character following it
            return oldModalType.substring("IndividualMode".length() + 1).toLowerCase() + "/";
        }

        // The map is rebuilt on every call. No key is a prefix of another key, so at most one
        // entry can match, and HashMap's unspecified iteration order does not change the result.
        Map<String, String> translations = new HashMap<String, String>();
        translations.put("ContinuousMode", "unknown");
        translations.put("AirSubmode", "air");
        translations.put("TelecabinSubmode", "air");
        translations.put("CoachSubmode", "coach");
        translations.put("FunicularSubmode", "funicular");
        translations.put("TaxiSubmode", "taxi");

        {
            String newModalType = null;

            Iterator<Map.Entry<String, String>> it = translations.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (oldModalType.startsWith(entry.getKey())) {
                    newModalType = entry.getValue();
                    break;
                }
                // Removing a non-matching entry only shrinks this call's local map.
                it.remove();
            }

            if (newModalType != null) {
                // e.g. "CoachSubmode/x" matches "CoachSubmode" and returns "coach/".
                return newModalType + "/";
            }
        }

        {
            String mode = "";
            String submode = "";

            // e.g. "BusSubmode/localBus" splits into mode "BusSubmode" and submode "localBus", and
            // then becomes "bus/localBus"; a value without "/" such as "Tram" becomes "tram/".
            String[] split = oldModalType.split("/");
            mode = split[0];
            if (split.length > 1) {
                submode = split[1];
            }

            // replace removes every "Submode" in the mode, not only a trailing one.
            mode = mode.replace("Submode", "");
            // Only the first character is lower-cased, so "CityRail" becomes "cityRail".
            if (mode.length() > 1) {
                mode = mode.substring(0, 1).toLowerCase() + mode.substring(1);
            } else {
                mode = mode.toLowerCase();
            }

            // e.g. "RailSubmode/unknownRail" becomes "rail/" because a submode starting with
            // "unknown" is dropped.
            if (submode.startsWith("unknown")) {
                submode = "";
            }
            String newModalType = mode + "/" + submode;

            return newModalType;
        }
    }
}

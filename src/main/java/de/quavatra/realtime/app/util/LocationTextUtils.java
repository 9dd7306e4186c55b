/*
 * Builds display strings for a Location. Extra stop-point details are added only when the location
 * is a StopPoint and the configuration enables stop-point indicators.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class LocationTextUtils {

    public static String getTowardsText(Context context, Location location) {
        // The result stays null unless all three conditions hold, so callers must handle null.
        String text = null;
        if (location instanceof StopPoint && Configuration.getConfiguration().getAppearance().isStopPointIndicatorsEnabled()) {
            StopPoint stopPoint = (StopPoint) location;
            if (StringUtils.isNonVoid(stopPoint.getTowards())) {
                text = context.getResources().getString(R.string.towards_format, stopPoint.getTowards());
            }
        }
        return text;
    }

    public static String getDescriptionText(Location location) {
        String descriptionText = location.getDescription();
        // Without a StopPoint or with indicators disabled, the plain description is returned. For
        // example, "Main St" with indicator "A" becomes "Main St (A)".
        if (location instanceof StopPoint && Configuration.getConfiguration().getAppearance().isStopPointIndicatorsEnabled()) {
            StopPoint stopPoint = (StopPoint) location;
            if (StringUtils.isNonVoid(stopPoint.getStopPointIndicator())) {
                descriptionText += " (" + stopPoint.getStopPointIndicator() + ")";
            }
        }
        return descriptionText;
    }
}

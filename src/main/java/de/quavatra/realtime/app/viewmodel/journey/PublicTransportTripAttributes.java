/*
 * Builds the list-row texts for one public transport trip element of a journey: a title from line
 * name and destination, a subtitle naming the stop before the destination, and a duration text
 * whose wording depends on how the trip links to the next element. The texts come from static
 * helpers because they must be ready before the superclass constructor runs, so each helper takes
 * the journey wrapper and element index instead of reading fields. A low-floor icon is added
 * afterwards only when the configuration enables it.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.JourneyElement;
import de.quavatra.realtime.app.ura.response.data.JourneyLinkElement;
import de.quavatra.realtime.app.ura.response.data.LineChange;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.TripChange;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimePeriodLocalizedFormatter;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * A set of attributes assembled from a {@link PublicTransportTrip}.
 * 
 * 
 */
class PublicTransportTripAttributes extends JourneyElementAttributes {

	
	private static final String TAG = PublicTransportTripAttributes.class.getName();

    /**
     * Stays null when the low-floor display is disabled in the configuration or when the trip
     * carries no low-floor information.
     */
    public Drawable accessibleIcon = null;

    /**
     * Assembles all attributes for this Public Transport Trip.
     * 
     * @param context
     *            Context to use
     * @param journey
     *            Journey model object to derive the information from
     * @param elementIndex
     *            0-based index pointing to the journey element to display
     * @param formatter
     *            Formatter for the trip duration
     */
    PublicTransportTripAttributes(Context context, JourneyWrapper journey,
            int elementIndex, TimePeriodLocalizedFormatter formatter) {
        super(context, journey, elementIndex, createTitle(journey, elementIndex),
                createSubtitle(context, journey, elementIndex),
                createDurationText(context, journey, elementIndex, formatter));

        // create the drawable depending on the flag for the ura3 appearance
        // differences
        Configuration config = Configuration.getConfiguration();
        if (config.getAppearance().isShowUra3LowFloorEnabled()) {
            this.accessibleIcon = createAccessibleDrawable(context, journey,
                    elementIndex);
        }
    	if (Log.V)
    		Log.v(TAG, "new PublicTransportTripAttributes()");

    }

    private static Drawable createAccessibleDrawable(Context context,
            JourneyWrapper journey, int elementIndex) {
        PublicTransportTrip journeyElement = (PublicTransportTrip) journey
                .getJourney().getTripElements().get(elementIndex);
        // The low-floor flag is a three-state Boolean: null gives no icon, true the accessible
        // icon and false the not-accessible one.
        if (journeyElement.isLowFloorVehicle() == null) {
            return null;
        } else if (journeyElement.isLowFloorVehicle().booleanValue()) {
            return context.getResources().getDrawable(
                    R.drawable.ic_inline_accessible);
        }
        return context.getResources().getDrawable(
                R.drawable.ic_inline_notaccessible);
    }

    private static String createTitle(JourneyWrapper journey, int elementIndex) {
       
    	if (Log.V)
    		Log.v(TAG, "createTitle()");
    	
        String title;
        JourneyElement journeyElement = journey.getTripElements().get(
                elementIndex);
        PublicTransportTrip publicJourneyTrip = (PublicTransportTrip) journeyElement;
        title = publicJourneyTrip.getLineName() + " "
                + publicJourneyTrip.getDestinationText();
        return title;
    }

    private static String createSubtitle(Context context,
            JourneyWrapper journey, int elementIndex) {
       
    	if (Log.V)
    		Log.v(TAG, "createSubtitle()");
    	
        // Reads the penultimate step, so with five steps in the element this is index 3; the
        // element needs at least two steps for the index to be valid.
        String stopBeforeDestination = journey.getStep(elementIndex,
                journey.getStepCountForElement(elementIndex) - 2)
                .getDescription();
        String subtitle = context.getString(R.string.penultimate_stop_format,
                stopBeforeDestination);
        return subtitle;
    }

    private static String createDurationText(Context context,
            JourneyWrapper journey, int elementIndex,
            TimePeriodLocalizedFormatter formatter) {
       
    	if (Log.V)
    		Log.v(TAG, "createDurationText()");
    	
        String durationText;
        String durationString;
        // Converts seconds to milliseconds for the formatter; the 1000L literal keeps the
        // multiplication in long arithmetic, so 300 s becomes 300000 ms.
        long duration = 1000L * ((JourneyElement) journey.getTripElements().get(
                elementIndex)).getDurationInS();
        JourneyLinkElement linkElement = journey.getLinkToNextElement(
                elementIndex);
        // A line change or trip change names what the passenger continues on; both branches read
        // the following element as a PublicTransportTrip.
        if (linkElement instanceof LineChange) {
            String newLineName = ((PublicTransportTrip) journey
                    .getTripElements().get(elementIndex + 1)).getLineName();
            durationString = formatter.format(duration);
            durationText = context.getResources().getString(
                    R.string.trip_duration_continues_as, durationString,
                    newLineName);
        } else if (linkElement instanceof TripChange) {
            String newDestinationName = ((PublicTransportTrip) journey
                    .getTripElements().get(elementIndex + 1))
                    .getDestinationName();
            durationString = formatter.format(duration);
            durationText = context.getResources().getString(
                    R.string.trip_duration_continues_towards, durationString,
                    newDestinationName);
        } else {
            // Stopovers count every step after the first, so six steps give five, and that count
            // both picks the plural form and fills in the text.
            int numberOfStopovers = journey.getStepCountForElement(elementIndex)
                    - 1;
            durationString = formatter.format(duration);
            durationText = context.getResources().getQuantityString(
                    R.plurals.trip_duration_number_stops_format,
                    numberOfStopovers, durationString, numberOfStopovers);
        }
        return durationText;
    }

}

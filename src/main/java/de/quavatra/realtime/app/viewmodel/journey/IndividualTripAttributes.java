/*
 * Turns one IndividualTrip element of a JourneyWrapper into the title, subtitle and duration
 * strings that JourneyElementAttributes keeps for a journey list row. The constructor computes all
 * three through static helpers passed straight into the super call. Each helper reads the element
 * at elementIndexInWrapper from wrapper.getTripElements() on its own.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.util.DistanceConversionUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimePeriodLocalizedFormatter;
import de.quavatra.realtime.app.util.configuration.Configuration;

class IndividualTripAttributes extends JourneyElementAttributes {

  private static final String TAG = IndividualTripAttributes.class.getName();

  IndividualTripAttributes(final Context context,
                           final JourneyWrapper wrapper,
                           final int elementIndexInWrapper,
                           final TimePeriodLocalizedFormatter durationFormatter) {

    // The helpers are static because Java allows no statements before super(...), so their results
    // must be produced inside the argument list. Each helper looks the element up again rather
    // than sharing a local.
    super(context,
            wrapper,
            elementIndexInWrapper,
            createTitle(wrapper, elementIndexInWrapper),
            createSubtitle(context, wrapper, elementIndexInWrapper),
            createDurationText(context, wrapper, elementIndexInWrapper, durationFormatter));

    if (Log.V)
      Log.v(TAG, "new IndividualTripAttributes()");
  }

  private static String createTitle(final JourneyWrapper wrapper, final int elementIndexInWrapper) {
    if (Log.V)
      Log.v(TAG, "createTitle()");

    // The index must point at an IndividualTrip; any other element type fails this cast with a
    // ClassCastException before the super constructor runs.
    final IndividualTrip trip = (IndividualTrip) wrapper.getTripElements().get(elementIndexInWrapper);
    return Configuration.getLocalizedNameForModalType(trip.getModalType());
  }

  private static String createSubtitle(final Context context,
                                       final JourneyWrapper wrapper,
                                       final int elementIndexInWrapper) {

    if (Log.V)
      Log.v(TAG, "createSubtitle()");

    // Get the distance of the section and create the distance text.
    final JourneyTripElement tripElement = wrapper.getTripElements().get(elementIndexInWrapper);
    return DistanceConversionUtils.createDistanceText(context, tripElement.getLengthInM());
  }

  private static String createDurationText(final Context context,
                                           final JourneyWrapper wrapper,
                                           final int elementIndexInWrapper,
                                           final TimePeriodLocalizedFormatter durationFormatter) {

    if (Log.V)
      Log.v(TAG, "createDurationText()");

    final JourneyTripElement tripElement = wrapper.getTripElements().get(elementIndexInWrapper);
    // The duration is stored in seconds while the formatter takes milliseconds. The 1000L literal
    // makes the product a long, so 90 s becomes 90000 ms with no int overflow on long legs. The
    // formatted period is then inserted into the approx_format string resource.
    return context.getString(R.string.approx_format,
            durationFormatter.format(tripElement.getDurationInS() * 1000L));
  }
}

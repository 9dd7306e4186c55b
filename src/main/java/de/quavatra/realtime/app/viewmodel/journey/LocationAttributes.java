/*
 * Builds the display values for one stop in a journey list: the stop between the trip element at
 * the given index and the element right after it. The constructor works out, once, the avatar
 * icon, the title, the arrival and departure times, the platform texts and colours, and the wait,
 * walk and continuation texts with their visibility flags. Each value comes from a private static
 * helper that reads the JourneyWrapper again, so the wrapper must hold elements at index and index
 * + 1 and must not change during construction. The link that getLinkToNextElement returns for the
 * index decides whether the stop counts as a line or trip change. equals, hashCode and toString
 * work on these computed fields on top of ItemAttributes.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.JourneyLocationIconsFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.model.journeywrapper.PredictionStep;
import de.quavatra.realtime.app.ura.response.data.IndividualTrip;
import de.quavatra.realtime.app.ura.response.data.JourneyLinkElement;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.LineChange;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.Prediction;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.TripChange;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PredictionTimeIconUtils;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.TimePeriodLocalizedFormatter;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

/**
 * Container for the attributes of a location within a journey, i.e. the stop between two
 * consecutive trip elements.
 */
public class LocationAttributes extends ItemAttributes {

    /**
     * Tag for the verbose log calls; each helper logs only when Log.V is set.
     */
    private static final String TAG = LocationAttributes.class.getName();

    /**
     * Index of the arriving trip element in the wrapper; the departing element is always at this
     * index plus one. It is part of equals and hashCode, so two rows with identical texts at
     * different positions are not equal.
     */
    final int previousJourneyElementIndexInWrapper;

    /**
     * Time texts come from AppTimeUtils.getFormattedTimeText, and the icon flags come from the
     * estimated times only.
     */
    public final String arrivalTimeText;
    public final boolean isArrivalIconVisible;
    public final String departureTimeText;
    public final boolean isDepartureIconVisible;
    /**
     * Platform texts are the StopPoint indicator of each side, or an empty string when that side's
     * location is not a StopPoint.
     */
    public final String arrivalPlatformText;
    public final String departurePlatformText;
    public final boolean isPlatformSwitchLocation;
    public final int arrivalPlatformTextColor;
    public final int departurePlatformTextColor;
    /**
     * Wait time and continuation depend on the link to the next element; both are shown only for
     * line or trip changes, apart from the wait time itself.
     */
    public final boolean isWaitTimeVisible;
    public final boolean isWalkTimeVisible;
    public final boolean isContinuationVisible;
    public final String waitTimeText;
    public final String walkTimeText;
    public final String continuationText;


    /**
     * Avatar and title are built by static helpers inside the super call, because no instance
     * field can be used before the superclass constructor runs.
     */
    public LocationAttributes(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        super(R.id.location_type,
                createAvatar(context, journeyWrapper, previousJourneyElementIndexInWrapper),
                createTitle(journeyWrapper, previousJourneyElementIndexInWrapper));

        this.previousJourneyElementIndexInWrapper = previousJourneyElementIndexInWrapper;

        arrivalTimeText = createArrivalTimeText(context, journeyWrapper, previousJourneyElementIndexInWrapper);
        isArrivalIconVisible = isArrivalIconVisible(journeyWrapper, previousJourneyElementIndexInWrapper);
        departureTimeText = createDepartureTimeText(context, journeyWrapper, previousJourneyElementIndexInWrapper);
        isDepartureIconVisible = isDepartureIconVisible(journeyWrapper, previousJourneyElementIndexInWrapper);

        arrivalPlatformText = createArrivalPlatformText(journeyWrapper, previousJourneyElementIndexInWrapper);
        departurePlatformText = createDeparturePlatformText(journeyWrapper, previousJourneyElementIndexInWrapper);
        // Must follow the two platform-text assignments above, because it receives those two texts
        // as arguments instead of computing them again.
        isPlatformSwitchLocation = isPlatformSwitchLocation(journeyWrapper, previousJourneyElementIndexInWrapper,
                arrivalPlatformText, departurePlatformText);
        arrivalPlatformTextColor = createArrivalPlatformTextColor(context, journeyWrapper, previousJourneyElementIndexInWrapper);
        departurePlatformTextColor = createDeparturePlatformTextColor(context, journeyWrapper, previousJourneyElementIndexInWrapper);

        // isWaitTimeVisible does not read isContinuationVisible or waitTimeText, which are
        // assigned later. It computes both itself, so each is worked out twice per instance.
        isWaitTimeVisible = isWaitTimeVisible(context, journeyWrapper, previousJourneyElementIndexInWrapper);
        isWalkTimeVisible = isWalkTimeVisible(journeyWrapper, previousJourneyElementIndexInWrapper);
        isContinuationVisible = isContinuationVisible(journeyWrapper, previousJourneyElementIndexInWrapper);
        waitTimeText = createWaitTimeText(context, journeyWrapper, previousJourneyElementIndexInWrapper);
        walkTimeText = createWalkTimeText(journeyWrapper, previousJourneyElementIndexInWrapper);
        continuationText = createContinuationText(context, journeyWrapper, previousJourneyElementIndexInWrapper);
    }


    private static JourneyTripElement getArrivingJourneyElement(JourneyWrapper journeyWrapper,
                                                                int previousJourneyElementIndexInWrapper) {
        // The element that ends at this stop; the index must be a valid position in
        // getTripElements().
        return journeyWrapper.getTripElements().get(previousJourneyElementIndexInWrapper);
    }

    private static JourneyTripElement getDepartingJourneyElement(JourneyWrapper journeyWrapper,
                                                                 int previousJourneyElementIndexInWrapper) {
        // The element that starts at this stop, so the index must not point at the last trip
        // element.
        return journeyWrapper.getTripElements().get(previousJourneyElementIndexInWrapper + 1);
    }

    private static Prediction getArrivalPrediction(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {

        // The arrival side of the stop is the end prediction of the arriving element.
        return getArrivingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper).getEnd();
    }

    private static Prediction getDeparturePrediction(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {

        // The departure side is the start prediction of the departing element; both predictions
        // describe the same stop.
        return getDepartingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper).getStart();
    }

    /**
     * Picks one of three icons in a fixed order of precedence. A LineChange or TripChange link
     * wins first; otherwise differing modal types give a modal-switch icon; otherwise a plain stop
     * icon. For example, a "bus" element followed by a "tram" element with a plain link gives the
     * modal-switch icon for the arrival location.
     */
    private static Drawable createAvatar(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createAvatar()");
        }

        String arrivalModalType = getArrivingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper).getModalType();
        String departureModalType = getDepartingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper).getModalType();

        Location stop = getArrivalPrediction(journeyWrapper, previousJourneyElementIndexInWrapper).getLocation();

        Drawable avatarDrawable;
        JourneyLinkElement linkToNextElement = journeyWrapper.getLinkToNextElement(previousJourneyElementIndexInWrapper);
        // The same test that isContinuationVisible makes, so a stop with a change avatar always
        // shows a continuation text.
        boolean lineOrTripChangeLocation = linkToNextElement instanceof LineChange || linkToNextElement instanceof TripChange;
        if (lineOrTripChangeLocation) {
            avatarDrawable = JourneyLocationIconsFactory.getAvatarDrawableForLineOrTripChangeLocation(context, arrivalModalType);
        } else {
            // Modal types are compared as exact strings, taken from the arriving element's value.
            boolean modalTypeSwitch = !arrivalModalType.equals(departureModalType);
            if (modalTypeSwitch) {
                avatarDrawable = JourneyLocationIconsFactory.getAvatarDrawableForModalSwitchLocation(context, stop,
                        arrivalModalType, departureModalType);
            } else {
                avatarDrawable = JourneyLocationIconsFactory.getAvatarDrawableForStopLocation(context, stop, arrivalModalType);
            }
        }

        return avatarDrawable;
    }

    private static String createTitle(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createTitle()");
        }

        // The title is the description of the arrival location only; the departure location is not
        // consulted, even if it is a different StopPoint.
        return getArrivalPrediction(journeyWrapper, previousJourneyElementIndexInWrapper).getLocation().getDescription();
    }

    private static String createArrivalTimeText(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createArrivalTimeText()");
        }

        Prediction arrival = getArrivalPrediction(journeyWrapper, previousJourneyElementIndexInWrapper);
        long estimatedArrivalInUnixEpochMillis = arrival.getEstimatedArrivalInUnixEpochMillis();
        long aimedArrivalInUnixEpochMillis = arrival.getAimedArrivalInUnixEpochMillis();
        // A value of 0 stands for an absent aimed time, which then falls back to the scheduled
        // time. For example, aimed 0 and scheduled 1,700,000,000,000 give a planned time of
        // 1,700,000,000,000; any non-zero aimed time is used as it is.
        long plannedArrivalInUnixEpochMillis = (aimedArrivalInUnixEpochMillis != 0) ? aimedArrivalInUnixEpochMillis :
                arrival.getScheduledArrivalInUnixEpochMillis();
        // The formatter receives three times: the estimated time, the planned time and the best
        // time that PredictionStep derives from the same prediction.
        long bestArrivalTimeInUnixEpochMillis = getBestArrivalTimeInUnixEpochMillis(journeyWrapper, previousJourneyElementIndexInWrapper);
        String arrivalTimeText = AppTimeUtils.getFormattedTimeText(context,
                estimatedArrivalInUnixEpochMillis,
                plannedArrivalInUnixEpochMillis,
                bestArrivalTimeInUnixEpochMillis);

        return arrivalTimeText;
    }

    private static long getBestArrivalTimeInUnixEpochMillis(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "getBestArrivalTimeInUnixEpochMillis()");
        }

        Prediction arrival = getArrivalPrediction(journeyWrapper, previousJourneyElementIndexInWrapper);
        // A fresh PredictionStep wraps the arrival prediction on each call. createArrivalTimeText
        // and createWaitTimeText both call this, so the value is derived more than once per
        // instance.
        return new PredictionStep(arrival).getBestArrivalTimeInUnixEpochMillis();
    }

    private static boolean isArrivalIconVisible(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "isArrivalIconVisible()");
        }

        Prediction arrival = getArrivalPrediction(journeyWrapper, previousJourneyElementIndexInWrapper);
        long estimatedArrivalInUnixEpochMillis = arrival.getEstimatedArrivalInUnixEpochMillis();

        // The realtime marker depends only on the estimated arrival value, not on the planned or
        // best time.
        return PredictionTimeIconUtils.isRealtimeIconVisible(estimatedArrivalInUnixEpochMillis);
    }

    private static String createDepartureTimeText(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createDepartureTimeText()");
        }

        Prediction departure = getDeparturePrediction(journeyWrapper, previousJourneyElementIndexInWrapper);
        long estimatedDepartureInUnixEpochMillis = departure.getEstimatedDepartureInUnixEpochMillis();
        long aimedDepartureInUnixEpochMillis = departure.getAimedDepartureInUnixEpochMillis();
        // Same rule as for arrival: an aimed departure of 0 falls back to the scheduled departure.
        long plannedDepartureInUnixEpochMillis = (aimedDepartureInUnixEpochMillis != 0) ? aimedDepartureInUnixEpochMillis :
                departure.getScheduledDepartureInUnixEpochMillis();
        long bestDepartureTimeInUnixEpochMillis = getBestDepartureTimeInUnixEpochMillis(journeyWrapper, previousJourneyElementIndexInWrapper);
        String departureTimeText = AppTimeUtils.getFormattedTimeText(context,
                estimatedDepartureInUnixEpochMillis,
                plannedDepartureInUnixEpochMillis,
                bestDepartureTimeInUnixEpochMillis);

        return departureTimeText;
    }

    private static long getBestDepartureTimeInUnixEpochMillis(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "getBestDepartureTimeInUnixEpochMillis()");
        }

        Prediction departure = getDeparturePrediction(journeyWrapper, previousJourneyElementIndexInWrapper);
        // Best departure time comes from a new PredictionStep around the departing element's start
        // prediction. It is the minuend of the wait time below.
        return new PredictionStep(departure).getBestDepartureTimeInUnixEpochMillis();
    }

    private static boolean isDepartureIconVisible(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "isDepartureIconVisible()");
        }

        Prediction departure = getDeparturePrediction(journeyWrapper, previousJourneyElementIndexInWrapper);
        long estimatedDepartureInUnixEpochMillis = departure.getEstimatedDepartureInUnixEpochMillis();

        // Same realtime test as for arrival, applied to the estimated departure.
        return PredictionTimeIconUtils.isRealtimeIconVisible(estimatedDepartureInUnixEpochMillis);
    }

    private static String createArrivalPlatformText(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createArrivalPlatformText()");
        }

        String arrivalPlatformText;

        // Only a StopPoint carries an indicator; any other Location type leaves the text empty. An
        // empty arrival text then keeps platformSwitch false in isPlatformSwitchLocation.
        Location location = getArrivalPrediction(journeyWrapper, previousJourneyElementIndexInWrapper).getLocation();
        if (location instanceof StopPoint) {
            StopPoint arrivalStop = (StopPoint) location;
            arrivalPlatformText = arrivalStop.getStopPointIndicator();
        } else {
            arrivalPlatformText = "";
        }

        return arrivalPlatformText;
    }

    private static int createArrivalPlatformTextColor(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createArrivalPlatformTextColor()");
        }

        // The colour depends only on the arriving element's modal type, looked up through
        // Configuration.getColorForSubModality, not on the platform itself.
        return Configuration.getColorForSubModality(context,
                getArrivingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper).getModalType());
    }

    private static boolean isPlatformSwitchLocation(JourneyWrapper journeyWrapper,
                                                    int previousJourneyElementIndexInWrapper,
                                                    String arrivalPlatformText,
                                                    String departurePlatformText) {

        if (Log.V) {
            Log.v(TAG, "isPlatformSwitchLocation()");
        }

        // True when the two elements' modal type strings differ, for example "bus" arriving and
        // "tram" departing.
        boolean modalTypeSwitch = !getArrivingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper)
                .getModalType().equals(getDepartingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper)
                .getModalType());

        // Needs a non-void arrival text that differs from the departure text. "3" and "5" give
        // true; an empty arrival text with "5" gives false; "3" and "3" give false.
        boolean platformSwitch = StringUtils.isNonVoid(arrivalPlatformText) && !arrivalPlatformText.equals(departurePlatformText);

        // An IndividualTrip on either side turns the whole result false, whatever the modal types
        // or platforms are.
        boolean noAccessMean = !(getArrivingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper) instanceof IndividualTrip) &&
                !(getDepartingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper) instanceof IndividualTrip);

        // Example: a bus arriving at platform "3" and a bus leaving from platform "5", both public
        // transport, give true. A walk arriving followed by the same bus gives false.
        return (modalTypeSwitch || platformSwitch) && noAccessMean;
    }

    private static String createDeparturePlatformText(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createDeparturePlatformText()");
        }

        String departurePlatformText;

        Location location = getDeparturePrediction(journeyWrapper, previousJourneyElementIndexInWrapper).getLocation();
        if (location instanceof StopPoint) {
            StopPoint departureStop = (StopPoint) location;
            departurePlatformText = departureStop.getStopPointIndicator();
        } else {
            departurePlatformText = "";
        }

        return departurePlatformText;
    }

    private static int createDeparturePlatformTextColor(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createDeparturePlatformTextColor()");
        }

        // Mirrors the arrival colour, using the departing element's modal type.
        return Configuration.getColorForSubModality(context,
                getDepartingJourneyElement(journeyWrapper, previousJourneyElementIndexInWrapper).getModalType());
    }

    private static boolean isWalkTimeVisible(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "isWalkTimeVisible()");
        }

        // Returns false for every stop, whatever the wrapper and index.
        return false;
    }

    private static boolean isWaitTimeVisible(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "isWaitTimeVisible()");
        }

        // Both values are computed here rather than read from fields, because the constructor has
        // not yet assigned them when it calls this method.
        boolean continuationVisible = isContinuationVisible(journeyWrapper, previousJourneyElementIndexInWrapper);
        String waitTimeText = createWaitTimeText(context, journeyWrapper, previousJourneyElementIndexInWrapper);

        // With a continuation, a wait time text starting with "0" is hidden.
        return !continuationVisible || !waitTimeText.startsWith("0");
    }

    private static boolean isContinuationVisible(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "isContinuationVisible()");
        }

        JourneyLinkElement linkToNextElement = journeyWrapper.getLinkToNextElement(previousJourneyElementIndexInWrapper);
        // Only a LineChange or TripChange link counts as a continuation; any other link type, or
        // null, gives false, since instanceof is false for null.
        return linkToNextElement instanceof LineChange || linkToNextElement instanceof TripChange;
    }

    private static String createWalkTimeText(JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createWalkTimeText()");
        }

        return "Not yet implemented on the server-side.";
    }

    private static String createWaitTimeText(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createWaitTimeText()");
        }

        long bestDepartureTimeInUnixEpochMillis = getBestDepartureTimeInUnixEpochMillis(journeyWrapper, previousJourneyElementIndexInWrapper);
        long bestArrivalTimeInUnixEpochMillis = getBestArrivalTimeInUnixEpochMillis(journeyWrapper, previousJourneyElementIndexInWrapper);
        // Difference of the two best times in milliseconds. For example, a best arrival of
        // 10:00:00 and a best departure of 10:04:00 give 240,000 ms, which is passed to the period
        // formatter.
        long waitTimeMillis = (bestDepartureTimeInUnixEpochMillis - bestArrivalTimeInUnixEpochMillis);

        String waitTimeText;
        // A new formatter is created on every call, bound to the given context for localisation.
        TimePeriodLocalizedFormatter timePeriodLocalizedFormatter = new TimePeriodLocalizedFormatter(context);
        // Without a continuation the text is just the formatted period. With one, the period is
        // embedded in the stop_wait_time_with_continuation resource, so the "0" prefix test in
        // isWaitTimeVisible sees that resource's text.
        if (!isContinuationVisible(journeyWrapper, previousJourneyElementIndexInWrapper)) {
            waitTimeText = timePeriodLocalizedFormatter.format(waitTimeMillis);
        } else {
            waitTimeText = context.getResources().getString(R.string.stop_wait_time_with_continuation,
                    timePeriodLocalizedFormatter.format(waitTimeMillis));
        }

        return waitTimeText;
    }

    private static String createContinuationText(Context context, JourneyWrapper journeyWrapper, int previousJourneyElementIndexInWrapper) {
        if (Log.V) {
            Log.v(TAG, "createContinuationText()");
        }

        // Stays null when the link is neither a LineChange nor a TripChange; equals, hashCode and
        // toString handle this null.
        String continuationText = null;
        JourneyLinkElement linkToNextElement = journeyWrapper.getLinkToNextElement(previousJourneyElementIndexInWrapper);
        if (linkToNextElement instanceof LineChange) {
            // For a LineChange both neighbouring elements are cast to PublicTransportTrip. If
            // either is another type, a ClassCastException is thrown during construction.
            PublicTransportTrip arrivingTripElement = (PublicTransportTrip) journeyWrapper.getTripElements().get(previousJourneyElementIndexInWrapper);
            PublicTransportTrip departingTripElement = (PublicTransportTrip) journeyWrapper.getTripElements().get(previousJourneyElementIndexInWrapper + 1);
            // Formats line_continues_as with the arriving line name first and the departing line
            // name second.
            continuationText = context.getResources().getString(R.string.line_continues_as,
                    arrivingTripElement.getLineName(),
                    departingTripElement.getLineName());

        } else if (linkToNextElement instanceof TripChange) {

            // A TripChange uses only the departing element: its line name and its destination name
            // fill line_continues_towards.
            PublicTransportTrip departingTripElement = (PublicTransportTrip) journeyWrapper.getTripElements().get(previousJourneyElementIndexInWrapper + 1);
            continuationText = context.getResources().getString(R.string.line_continues_towards,
                    departingTripElement.getLineName(),
                    departingTripElement.getDestinationName());
        }

        return continuationText;
    }

    @Override
    public boolean equals(Object o) {
        // Superclass fields are compared first, and the remaining fields only when they match. The
        // cast below requires o to be a LocationAttributes whenever super.equals returns true.
        boolean equals = super.equals(o);
        if (equals) {
            LocationAttributes that = (LocationAttributes) o;
            // Compares every field that hashCode uses. The two time texts are compared directly,
            // so they must be non-null. Platform, continuation, wait and walk texts use null-aware
            // comparisons, and continuationText is null for stops that are not changes.
            return arrivalPlatformTextColor == that.arrivalPlatformTextColor &&
                    departurePlatformTextColor == that.departurePlatformTextColor &&
                    isArrivalIconVisible == that.isArrivalIconVisible &&
                    isContinuationVisible == that.isContinuationVisible &&
                    isDepartureIconVisible == that.isDepartureIconVisible &&
                    isPlatformSwitchLocation == that.isPlatformSwitchLocation &&
                    isWaitTimeVisible == that.isWaitTimeVisible &&
                    isWalkTimeVisible == that.isWalkTimeVisible &&
                    previousJourneyElementIndexInWrapper == that.previousJourneyElementIndexInWrapper &&
                    (!(arrivalPlatformText != null ? !arrivalPlatformText.equals(that.arrivalPlatformText) : that.arrivalPlatformText != null)) &&
                    arrivalTimeText.equals(that.arrivalTimeText) &&
                    (!(continuationText != null ? !continuationText.equals(that.continuationText) : that.continuationText != null)) &&
                    (!(departurePlatformText != null ? !departurePlatformText.equals(that.departurePlatformText) : that.departurePlatformText != null)) &&
                    departureTimeText.equals(that.departureTimeText) &&
                    (waitTimeText != null ? waitTimeText.equals(that.waitTimeText) : that.waitTimeText == null) &&
                    (walkTimeText != null ? walkTimeText.equals(that.walkTimeText) : that.walkTimeText == null);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in each field with the usual multiplier of 31.
        // Booleans count as 1 or 0 and null strings as 0, covering exactly the fields that equals
        // compares.
        int result = super.hashCode();
        result = 31 * result + previousJourneyElementIndexInWrapper;
        result = 31 * result + arrivalTimeText.hashCode();
        result = 31 * result + (isArrivalIconVisible ? 1 : 0);
        result = 31 * result + departureTimeText.hashCode();
        result = 31 * result + (isDepartureIconVisible ? 1 : 0);
        result = 31 * result + (arrivalPlatformText != null ? arrivalPlatformText.hashCode() : 0);
        result = 31 * result + arrivalPlatformTextColor;
        result = 31 * result + (isPlatformSwitchLocation ? 1 : 0);
        result = 31 * result + (departurePlatformText != null ? departurePlatformText.hashCode() : 0);
        result = 31 * result + departurePlatformTextColor;
        result = 31 * result + (isWalkTimeVisible ? 1 : 0);
        result = 31 * result + (walkTimeText != null ? walkTimeText.hashCode() : 0);
        result = 31 * result + (isWaitTimeVisible ? 1 : 0);
        result = 31 * result + (waitTimeText != null ? waitTimeText.hashCode() : 0);
        result = 31 * result + (isContinuationVisible ? 1 : 0);
        result = 31 * result + (continuationText != null ? continuationText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Multi-line debug layout. A trailing " *" marks a visible realtime icon, " --> " plus the
        // departure platform appears only at a platform switch, and the walk and wait parts appear
        // only when their flags are set.
        return "LocationAttributes{" +
                "\t\t" + title +
                ", isPlatformSwitchLocation=" + isPlatformSwitchLocation +
                ",\t" + arrivalTimeText + (isArrivalIconVisible ? " *" : "") +
                "\n" +
                "\t\t\t\t\t" + arrivalPlatformText + (isPlatformSwitchLocation ? (" --> " + departurePlatformText) : "") +
                "\n" +
                "\t\t\t\t\t" + (isWalkTimeVisible ? "walkTime='" + walkTimeText + "'" : "") +
                (isWaitTimeVisible ? (((isWalkTimeVisible ? ", " : "") + "waitTime=" + waitTimeText + "'")) : "") +
                "\t\t\t\t" + departureTimeText + (isDepartureIconVisible ? " *" : "") +
                '}';
    }
}

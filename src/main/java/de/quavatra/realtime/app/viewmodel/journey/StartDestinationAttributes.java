/*
 * Builds the display attributes for the first or last entry of a journey list: avatar, title,
 * formatted time, platform label and color, and the realtime icon flag. For START, each static
 * helper reads the first trip element's start stop from the JourneyWrapper; for the other end, it
 * reads the last trip element's end stop. Departure times are used for START and arrival times
 * otherwise. Platform text and color are derived only for START. equals adds these fields to the
 * base item comparison.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.JourneyLocationIconsFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.model.journeywrapper.PredictionStep;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PredictionTimeIconUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

/**
 * view model attributes for a start or destination item of a journey
 */
public class StartDestinationAttributes extends ItemAttributes {
    private final static String TAG = StartDestinationAttributes.class.getName();
    public final String predictionTimeText;
    public final String  platformText;
    public final int platformTextColor;
    public final boolean isPredictionIconVisible;

    /**
     * The helpers are static because avatar and title are computed inside the super(...) call,
     * before the instance exists. The model needs at least one trip element, since the helpers
     * index 0 and size()-1.
     */
    public StartDestinationAttributes(Context applicationContext, JourneyWrapper model, JourneyViewModel.StartDestination whichDestination) {
        super(R.id.start_destination_item_type,
                createAvatar(applicationContext, model, whichDestination),
                createTitle(model, whichDestination));
        this.predictionTimeText = createPredictionTimeText(applicationContext, model, whichDestination);
        // no use of model to extract platform information or coloring for end destination
        if (whichDestination == JourneyViewModel.StartDestination.START) {
            this.platformText = createStartPlatformText(model);
            this.platformTextColor = createStartPlatformTextColor(applicationContext, model);
        } else {
            // The destination always gets null text and color 0, so two destination items differ
            // in equals only by time text and icon flag.
            this.platformText = null;
            this.platformTextColor = 0;
        }
        this.isPredictionIconVisible = isPredictionIconVisible(model, whichDestination);
    }

    /**
     * With a single trip element, both branches read element 0: START takes its start location and
     * the destination takes its end location.
     */
    private static Drawable createAvatar(Context applicationContext, JourneyWrapper model, JourneyViewModel.StartDestination  whichDestination) {
        if(Log.V) Log.v(TAG, "createAvatar()");
        String modalType  = null;
        Location location = null;
        if (whichDestination == JourneyViewModel.StartDestination.START) {
            modalType = model.getTripElements().get(0).getModalType();
            location = model.getTripElements().get(0).getStart().getLocation();
        } else {
            modalType = model.getTripElements().get(model.getTripElements().size()-1).getModalType();
            location = model.getTripElements().get(model.getTripElements().size()-1).getEnd().getLocation();
        }
        return JourneyLocationIconsFactory.getAvatarDrawableForStopLocation(applicationContext, location, modalType);
    }



    /**
     * The title comes from the wrapper's own start and end locations, not from the trip elements
     * used by the avatar.
     */
    private static String createTitle(JourneyWrapper model, JourneyViewModel.StartDestination whichDestination) {
        if(Log.V) Log.v(TAG, "createTitle()");
        return ((whichDestination == JourneyViewModel.StartDestination.START) ?
                model.getStartLocation().getDescription() :
                model.getEndLocation().getDescription());
    }

    /**
     * All three times are handed to AppTimeUtils, which decides how estimated, scheduled and best
     * combine into the shown text.
     */
    private static String createPredictionTimeText(Context applicationContext, JourneyWrapper model, JourneyViewModel.StartDestination whichDestination) {
        if(Log.V) Log.v(TAG, "createPredictionTimeText()");

        PredictionStep predictionStep = getPredictionStep(model, whichDestination);

        long estimated, sched, best;
        if (whichDestination == JourneyViewModel.StartDestination.START) {
            estimated = predictionStep.getEstimatedDepartureTimeInUnixEpochMillis();
            sched     = predictionStep.getScheduledDepartureTimeInUnixEpochMillis();
            best      = predictionStep.getBestDepartureTimeInUnixEpochMillis();
        } else {
            estimated = predictionStep.getEstimatedArrivalTimeInUnixEpochMillis();
            sched     = predictionStep.getScheduledArrivalTimeInUnixEpochMillis();
            best      = predictionStep.getBestArrivalTimeInUnixEpochMillis();
        }
        String formattedTime = AppTimeUtils.getFormattedTimeText(applicationContext, estimated, sched, best);
        return formattedTime;
    }

    /**
     * Only a StopPoint carries an indicator; any other Location type yields null platform text.
     */
    private static String createStartPlatformText(JourneyWrapper model) {
        return (model.getStartLocation() instanceof StopPoint) ?
          ((StopPoint)model.getStartLocation()).getStopPointIndicator() : null;
    }

    /**
     * Uses the same first-element modal type as the START avatar, so the label color matches the
     * avatar's mode.
     */
    private static int createStartPlatformTextColor(Context applicationContext, JourneyWrapper model) {
        return Configuration.getColorForSubModality(applicationContext, model.getTripElements().get(0).getModalType());
    }

    /**
     * Visibility depends only on the estimated time of the chosen stop, departure for START and
     * arrival otherwise.
     */
    private static boolean isPredictionIconVisible(JourneyWrapper model, JourneyViewModel.StartDestination whichDestination) {
        if(Log.V) Log.v(TAG, "isPredictionIconVisible()");
        PredictionStep predictionStep = getPredictionStep(model, whichDestination);
        return PredictionTimeIconUtils.isRealtimeIconVisible(
                (whichDestination == JourneyViewModel.StartDestination.START) ?
                        predictionStep.getEstimatedDepartureTimeInUnixEpochMillis():
                        predictionStep.getEstimatedArrivalTimeInUnixEpochMillis());
    }

    /**
     * Builds a new PredictionStep on each call, so the constructor wraps the same stop twice, once
     * for the time text and once for the icon flag.
     */
    private static PredictionStep getPredictionStep(JourneyWrapper model, JourneyViewModel.StartDestination whichDestination) {
        PredictionStep predictionStep = (whichDestination == JourneyViewModel.StartDestination.START) ?
                new PredictionStep(model.getTripElements().get(0).getStart()) :
                new PredictionStep(model.getTripElements().get(model.getTripElements().size()-1).getEnd());
        return predictionStep;
    }

    @Override
    public boolean equals( Object other ) {
        if( !super.equals(other) ){
            return false;
        }
        StartDestinationAttributes that = (StartDestinationAttributes)other;
        // String fields are compared null-safely: two nulls count as equal, and a null on only one
        // side is unequal.
        return (((this.predictionTimeText == null) && (that.predictionTimeText == null)) || (this.predictionTimeText != null && this.predictionTimeText.equals(that.predictionTimeText))) &&
                (((this.platformText == null) && (that.platformText == null)) || (this.platformText != null && this.platformText.equals(that.platformText))) &&
                (this.platformTextColor == that.platformTextColor) &&
                (this.isPredictionIconVisible == that.isPredictionIconVisible);
    }
}

package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.drawable.JourneyLocationIconsFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyStep;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PredictionTimeIconUtils;

/**
 * Attributes being filled in for a step being displayed in "prediction" mode of
 * a journey.
 * 
 */
class PredictionStepAttributes extends StepAttributes {
	
	
	private static final String TAG = PredictionStepAttributes.class.getName();
	
    /**
     * @param context
     *            Context to use
     * @param journey
     *            Journey model object to derive the information from
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to display.
     * @param currentTimeInUnixTime
     *            Timestamp to use as reference time
     */
    public PredictionStepAttributes(Context context, JourneyWrapper journey,
            int elementIndex, int stepIndex, long currentTimeInUnixTime) {
        // All values are computed by static helpers because they must be ready before the
        // superclass constructor runs.
        super(context, journey, elementIndex, stepIndex, createAvatar(context,
                journey, elementIndex), isTopFillerVisible(stepIndex),
                isBottomFillerVisible(journey, elementIndex, stepIndex),
                isProgressIndicatorVisible(journey, elementIndex, stepIndex,
                        currentTimeInUnixTime), calculateProgressIndicatorValue(
                        journey, elementIndex, stepIndex, currentTimeInUnixTime),
                createPredictionTimeOrStepDistanceText(context, journey,
                        elementIndex, stepIndex), isPredictionIconVisible(
                        journey, elementIndex, stepIndex));
    }

    private static Drawable createAvatar(Context context,
            JourneyWrapper journey, int elementIndex) {
    	
    	if (Log.V)
    		Log.v(TAG, "createAvatar()");
        // get avatar drawable from canonical modal type string
        return JourneyLocationIconsFactory
                .getPearlDrawableForStopLocation(context,
                        getModalType(journey, elementIndex));
    }

    private static boolean isTopFillerVisible(int stepIndex) {
    	if (Log.V)
    		Log.v(TAG, "isTopFillerVisible()");
        // The first step of an element has no connector above it.
        return stepIndex != 0;
    }

    private static boolean isBottomFillerVisible(JourneyWrapper journey,
            int elementIndex, int stepIndex) {
    	if (Log.V)
    		Log.v(TAG, "isBottomFillerVisible()");
    	
        // The last step of an element has no connector below it.
        return stepIndex != (journey.getStepCountForElement(elementIndex) - 1);
    }

    /**
     * If the step is the current one or if the step is the next one
     * 
     * @param journey
     *            Journey model object to derive the information from
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to investigate.
     * @param currentTimeInUnixTime
     *            A Unix timestamp (in milliseconds) to consider to be "now" for
     *            this operation.
     * 
     * @return If a progress indicator should be displayed.
     */
    private static boolean isProgressIndicatorVisible(JourneyWrapper journey,
            int elementIndex, int stepIndex, long currentTimeInUnixTime) {
    	if (Log.V)
    		Log.v(TAG, "isProgressIndicatorVisible()");
        // Both the current and the following step show an indicator, so the progress line spans
        // the gap between them.
        return isCurrentStep(journey, elementIndex, stepIndex,
                currentTimeInUnixTime)
                || isFollowingStep(journey, elementIndex, stepIndex,
                        currentTimeInUnixTime);
    }

    /**
     * Determines if the step at the given element and step index is the "current
     * step" of the journey.
     * 
     * @param journey
     *            Journey to investigate
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to investigate.
     * @param currentTimeInUnixTime
     *            A Unix timestamp (in milliseconds) to consider to be "now" for
     *            this operation.
     * 
     * @return True if the step indicated by <code>elementIndex</code> and
     *         <code>stepIndex</code> is the current step of the journey compared
     *         to <code>currentTimeInUnixTime</code>.
     */
    private static boolean isCurrentStep(JourneyWrapper journey,
            int elementIndex, int stepIndex, long currentTimeInUnixTime) {
    	if (Log.V)
    		Log.v(TAG, "isCurrentStep()");
        JourneyWrapper.IndexPath pathOfCurrentJourneyStep = journey
                .indexPathOfCurrentStep(currentTimeInUnixTime);
        // A null path means no step counts as current at that time, so no step matches.
        return pathOfCurrentJourneyStep != null
                && pathOfCurrentJourneyStep.elementIndex == elementIndex
                && pathOfCurrentJourneyStep.stepIndex == stepIndex;
    }

    /**
     * Determines if the step indicated by <code>elementIndex</code> and
     * <code>stepIndex</code> is the step following the current one of this
     * journey.
     * 
     * @param journey
     *            Journey to investigate
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to investigate.
     * @param currentTimeInUnixTime
     *            A Unix timestamp (in milliseconds) to consider to be "now" for
     *            this operation.
     * 
     * @return <tt>true</tt> if the step indicated by <code>elementIndex</code>
     *         and <code>stepIndex</code> is the following step of the journey
     *         compared to <code>currentTimeInUnixTime</code>.
     */
    private static boolean isFollowingStep(JourneyWrapper journey,
            int elementIndex, int stepIndex, long currentTimeInUnixTime) {
    	if (Log.V)
    		Log.v(TAG, "isFollowingStep()");
        JourneyWrapper.IndexPath pathOfFollowingJourneyStep = journey
                .indexPathOfFollowingStep(currentTimeInUnixTime);
        return pathOfFollowingJourneyStep != null
                && pathOfFollowingJourneyStep.elementIndex == elementIndex
                && pathOfFollowingJourneyStep.stepIndex == stepIndex;
    }

    /**
     * Calculates the value the progress indicator for the specified step should
     * have.
     * 
     * @param journey
     *            Journey model object to derive the information from
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to display.
     * @param currentTimeInUnixTime
     *            Timestamp to use as reference time
     */
    private static float calculateProgressIndicatorValue(JourneyWrapper journey,
            int elementIndex, int stepIndex, long currentTimeInUnixTime) {
      
    	if (Log.V)
    		Log.v(TAG, "calculateProgressIndicatorValue()");
    	
        // Steps that are neither current nor following keep 0.
        float progressValue = 0;
        if (isCurrentStep(journey, elementIndex, stepIndex,
                currentTimeInUnixTime)) {
            // The current step is offset by +0.5 and the following step by -0.5, so for the same
            // progress they always differ by exactly 1. For example, progress 0.3 gives 0.8 here
            // and -0.2 on the following step.
            progressValue = 0.5f
                    + journey.getProgressTowardsFollowingStep(currentTimeInUnixTime);
        } else if (isFollowingStep(journey, elementIndex, stepIndex,
                currentTimeInUnixTime)) {
            progressValue = journey
                    .getProgressTowardsFollowingStep(currentTimeInUnixTime) - 0.5f;
        }
        return progressValue;
    }

    /**
     * Assembles the time text shown besides the step, the arrival time for the
     * last step of the element and the departure time otherwise.
     * 
     * @param context
     *            Context to use
     * @param journey
     *            Journey model object to derive the information from
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to display.
     */
    private static String createPredictionTimeOrStepDistanceText(
            Context context, JourneyWrapper journey, int elementIndex,
            int stepIndex) {
    	if (Log.V)
    		Log.v(TAG, "createPredictionTimeOrStepDistanceText()");
    	
        long bestTime;
        long planTime;
        long scheduledTime;
        JourneyStep displayedJourneyStep = journey.getStep(elementIndex,
                stepIndex);
        // Last stop -> arrival time
        if (stepIndex == journey.getStepCountForElement(elementIndex) - 1) {
            bestTime = (long) displayedJourneyStep
                    .getBestArrivalTimeInUnixEpochMillis();
            planTime = (long) displayedJourneyStep
                    .getEstimatedArrivalTimeInUnixEpochMillis();
            scheduledTime = (long) displayedJourneyStep
                    .getScheduledArrivalTimeInUnixEpochMillis();
        } else {
            bestTime = (long) displayedJourneyStep
                    .getBestDepartureTimeInUnixEpochMillis();
            planTime = (long) displayedJourneyStep
                    .getEstimatedDepartureTimeInUnixEpochMillis();
            scheduledTime = (long) displayedJourneyStep
                    .getScheduledDepartureTimeInUnixEpochMillis();
        }

        // Arguments are passed as estimated, scheduled, best, which is not the order they were
        // read in.
        return AppTimeUtils.getFormattedTimeText(context, planTime,
                scheduledTime, bestTime);
    }

    /**
     * Determines if the prediction icon should be set visible, based on the
     * estimated departure time of the step.
     * 
     * @param journey
     *            Journey model object to derive the information from
     * @param elementIndex
     *            0-based index pointing to the journey element this step belongs
     *            to.
     * @param stepIndex
     *            0-based index pointing to the step to display.
     */
    private static boolean isPredictionIconVisible(JourneyWrapper journey,
            int elementIndex, int stepIndex) {
    	if (Log.V)
    		Log.v(TAG, "isPredictionIconVisible()");
    	
        // This always uses the estimated departure time, even on the last step, where the text
        // shows arrival.
        long estimatedDepartureTimeInUnixEpochMillis = journey.getStep(
                elementIndex, stepIndex)
                .getEstimatedDepartureTimeInUnixEpochMillis();
        return PredictionTimeIconUtils
                .isRealtimeIconVisible(estimatedDepartureTimeInUnixEpochMillis);
    }

}

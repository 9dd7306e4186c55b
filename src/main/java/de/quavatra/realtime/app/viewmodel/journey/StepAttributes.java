/*
 * Abstract base for the display attributes of an intermediate step in a journey list. Subclasses
 * pass in the avatar, filler and progress flags, progress value and time-or-distance text. The
 * constructor derives the title from the wrapper's step at the given element and step index. It
 * derives the filler color from that element's modal type through Configuration. equals and
 * hashCode extend the base item comparison with the indices, modal type and display fields.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

/**
 * view model {@link ItemAttributes} for a step item of a journey
 */
public abstract class StepAttributes extends ItemAttributes {
    private final static String TAG = StepAttributes.class.getName();
    /**
     * Position of the owning trip element in the wrapper, used for the modal type lookup and for
     * the title lookup.
     */
    final int elementIndexInWrapper;
    /**
     * Step position within that trip element, passed with the element index to
     * JourneyWrapper.getStep.
     */
    final int stepIndexInWrapper;
    final String  modalType;
    final public int fillerColor;
    final public  boolean isTopFillerVisible;
    final public boolean isBottomFillerVisible;
    final public boolean isProgressIndicatorVisible;
    final public float progressIndicatorValue;
    final public String  predictionTimeOrStepDistanceText;
    final public boolean isPredictionIconVisible;

    /**
     * Both indices must be valid for journeyModel, because the title and the modal type are looked
     * up by them during construction.
     */
    public StepAttributes(final Context applicationContext,
                   final JourneyWrapper journeyModel,
                   final int elementIndexInWrapper,
                   final int stepIndexInWrapper,
                   final Drawable avatar,
                   final boolean isTopFillerVisible,
                   final boolean isBottomFillerVisible,
                   final boolean isProgressIndicatorVisible,
                   final float progressIndicatorValue,
                   final String predictionTimeOrStepDistanceText,
                   final boolean isPredictionIconVisible
    ) {
        super(R.id.step_type,
              avatar,
              createTitle(journeyModel, elementIndexInWrapper, stepIndexInWrapper));

        this.elementIndexInWrapper = elementIndexInWrapper;
        this.stepIndexInWrapper = stepIndexInWrapper;

        // modalType has to be assigned before fillerColor, because the color is derived from it.
        this.modalType = getModalType(journeyModel, elementIndexInWrapper);
        this.fillerColor = createFillerColor(applicationContext, modalType);
        this.isTopFillerVisible = isTopFillerVisible;
        this.isBottomFillerVisible = isBottomFillerVisible;
        this.isProgressIndicatorVisible = isProgressIndicatorVisible;
        this.progressIndicatorValue = progressIndicatorValue;
        this.predictionTimeOrStepDistanceText = predictionTimeOrStepDistanceText;
        this.isPredictionIconVisible = isPredictionIconVisible;
    }

    private static String createTitle(final JourneyWrapper model, final int elementIndex, final int stepIndex) {
        if(Log.V) Log.v(TAG, "createTitle()");
        return model.getStep(elementIndex, stepIndex).getDescription();
    }

    /**
     * get the TripElement's modal type
     * @param model model wrapper
     * @param elementIndex model trip element index
     * @return modal type as string
     */
    protected static String getModalType(final JourneyWrapper model, final int elementIndex) {
        if(Log.V) Log.v(TAG, "getModalType()");
        return model.getTripElements().get( elementIndex ).getModalType();
    }

    private static int createFillerColor(Context applicationContext, final String modalType) {
        if(Log.V) Log.v(TAG, "createFillerColor()");
        return Configuration.getColorForSubModality(applicationContext, modalType);
    }

    @Override
    public boolean equals( final Object o ){
        boolean equals = false;
        if( super.equals(o) ) {
            StepAttributes that = (StepAttributes) o;
            // modalType and predictionTimeOrStepDistanceText are dereferenced, so both must be
            // non-null here. progressIndicatorValue is compared exactly with ==, so 0.5f and
            // 0.50001f count as different.
            equals = this.elementIndexInWrapper         == that.elementIndexInWrapper         &&
                     this.fillerColor                   == that.fillerColor                   &&
                     this.isBottomFillerVisible         == that.isBottomFillerVisible         &&
                     this.isPredictionIconVisible       == that.isPredictionIconVisible       &&
                     this.isTopFillerVisible            == that.isTopFillerVisible            &&
                     this.isProgressIndicatorVisible    == that.isProgressIndicatorVisible    &&
                     this.progressIndicatorValue        == that.progressIndicatorValue        &&
                     this.stepIndexInWrapper == that.stepIndexInWrapper &&
                     this.modalType.equals(that.modalType) &&
                     this.predictionTimeOrStepDistanceText.equals(that.predictionTimeOrStepDistanceText);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Combines fields with the usual multiply-by-31 scheme. The progress flag and value are
        // not mixed in; equal objects still get equal hashes because equals checks every included
        // field.
        int result = super.hashCode();
        result = 31 * result + elementIndexInWrapper;
        result = 31 * result + stepIndexInWrapper;
        result = 31 * result + modalType.hashCode();
        result = 31 * result + fillerColor;
        result = 31 * result + (isTopFillerVisible ? 1 : 0);
        result = 31 * result + (isBottomFillerVisible ? 1 : 0);

        result = 31 * result + predictionTimeOrStepDistanceText.hashCode();
        result = 31 * result + (isPredictionIconVisible ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Debug form showing only modal type, title and the time-or-distance text, separated by
        // tabs.
        return "StepAttributes" + "{ "+this.modalType+",\t"+this.title+",\t\t"+this.predictionTimeOrStepDistanceText+"}";
    }
}

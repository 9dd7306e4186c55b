/*
 * Supplies StepAttributes for one step inside a journey element, identified by the element index
 * in the wrapper and the step index within that element. The avatar is the launcher icon, the text
 * is the fixed string "? m", and the prediction icon flag is false. Static helpers compute these
 * values and pass them into the super call together with the literal false and 0f values.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;

class InstructionStepAttributes extends StepAttributes {

  private static final String TAG = InstructionStepAttributes.class.getName();

  public InstructionStepAttributes(final Context context,
                                   final JourneyWrapper wrapper,
                                   final int elementIndexInWrapper,
                                   final int elementStepIndex) {

    super(context,
            wrapper,
            elementIndexInWrapper,
            elementStepIndex,
            createAvatar(context, wrapper, elementIndexInWrapper, elementStepIndex),
            false,
            false,
            false,
            0f,
            createPredictionTimeOrStepDistanceText(context, wrapper, elementIndexInWrapper, elementStepIndex),
            isPredictionIconVisible());
  }

  private static Drawable createAvatar(final Context context,
                                       final JourneyWrapper wrapper,
                                       final int elementIndexInWrapper,
                                       final int elementStepIndex) {

    return context.getResources().getDrawable(R.drawable.ic_launcher);
  }

  private static String createPredictionTimeOrStepDistanceText(final Context context,
                                                               final JourneyWrapper wrapper,
                                                               final int elementIndexInWrapper,
                                                               final int elementStepIndex) {
    if (Log.V)
      Log.v(TAG, "createPredictionTimeOrStepDistanceText()");

    return "? m";
  }

  /**
   * Returning false makes JourneyRecyclerAdapter.setIconVisibility hide the prediction icon as
   * INVISIBLE. When the appearance config uses the legacy time format or disables the
   * scheduled/estimated distinction, the icon is GONE instead.
   */
  private static boolean isPredictionIconVisible() {
    if (Log.V)
      Log.v(TAG, "isPredictionIconVisible()");

    return false;
  }
}

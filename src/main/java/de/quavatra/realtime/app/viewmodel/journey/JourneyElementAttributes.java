/*
 * Base for the header row of one journey element in the journey list, tagged with the
 * journey_element_type view type so the adapter creates the matching holder. It derives a colored
 * avatar from the element's modal type. It keeps the subtitle, duration text and element index
 * that subclasses compute before calling this constructor. Expansion state lives in
 * package-private flags, and equals, hashCode and toString cover the index, the expansion state
 * and both texts.
 */
package de.quavatra.realtime.app.viewmodel.journey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.viewmodel.ItemAttributes;

public abstract class JourneyElementAttributes extends ItemAttributes {

  private static final String TAG = JourneyElementAttributes.class.getName();

  /**
   * Both flags start true and are not final, so code in this package can toggle them after
   * construction. Only isExpanded takes part in equals and hashCode; isExpandable does not.
   */
  boolean isExpanded = true;
  boolean isExpandable = true;
  final int elementIndexInWrapper;
  public final String subtitle;
  public final String durationText;

  JourneyElementAttributes(final Context context,
                           final JourneyWrapper wrapper,
                           final int elementIndexInWrapper,
                           final String title,
                           final String subtitle,
                           final String durationText) {

    super(R.id.journey_element_type, createAvatar(context, wrapper, elementIndexInWrapper), title);

    if (Log.V)
      Log.v(TAG, "new JourneyElementAttributes()");

    this.elementIndexInWrapper = elementIndexInWrapper;
    this.subtitle = subtitle;
    this.durationText = durationText;
  }

  private static Drawable createAvatar(final Context context,
                                       final JourneyWrapper wrapper,
                                       final int elementIndexInWrapper) {

    if (Log.V)
      Log.v(TAG, "createAvatar()");

    final String subModalType = wrapper.getTripElements().get(elementIndexInWrapper).getModalType();
    // The tile is tinted with the configured color for the modal type and masked with that type's
    // small element drawable. It is then wrapped in a BitmapDrawable bound to the app resources.
    final Bitmap tile = ColorizeIconFactory.createIconFromColorWithMask(
            context,
            Configuration.getColorForSubModality(context, subModalType),
            Configuration.getSmallElementDrawableResourceForSubModality(context, subModalType));

    return new BitmapDrawable(context.getResources(), tile);
  }

  public boolean isExpanded() {
    if (Log.V)
      Log.v(TAG, "isExpanded()");

    return isExpanded;
  }

  @Override
  public boolean equals(Object o) {
    boolean isEqual = false;

    if (super.equals(o)) {
      // The cast runs only after super.equals has accepted o. A null subtitle or durationText
      // would throw here and in hashCode.
      final JourneyElementAttributes other = (JourneyElementAttributes) o;

      isEqual = this.elementIndexInWrapper == other.elementIndexInWrapper
              && this.isExpanded == other.isExpanded
              && this.durationText.equals(other.durationText)
              && this.subtitle.equals(other.subtitle);
    }
    return isEqual;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + elementIndexInWrapper;
    // Because isExpanded is mutable and part of the hash, toggling it changes the hash value of
    // the same instance.
    result = 31 * result + (isExpanded ? 1 : 0);
    result = 31 * result + subtitle.hashCode();
    result = 31 * result + durationText.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "JourneyElementAttributes{"
            + "\t" + title
            + "\t\t\t\t" + (isExpanded ? "v" : "^")
            + '\n'
            + "\t\t\t\t\t" + subtitle
            + '\n'
            + "\t\t\t\t\t" + durationText
            + '}';
  }
}

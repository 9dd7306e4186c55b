/*
 * Draws a horizontal journey timeline in which each trip element becomes a coloured bar with a
 * mode icon and a line name, and a darkening gradient with a glow bitmap covers the part already
 * travelled. setJourney or setModel build one AppJourneyElement per trip element, holding its
 * paint, ornament colour and tinted icon. Layout then runs in two passes: the crowding shortfall
 * is summed first, then subtracted from the pixel span before each x and width is set.
 * onSizeChanged repeats the layout because it depends on getWidth and getHeight. setProgressInS
 * rebuilds the gradient and glow rectangle that drawProgressBar paints over the elements in
 * onDraw.
 */
package de.quavatra.realtime.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.ColorHelper;
import de.quavatra.realtime.app.drawable.ColorizeIconFactory;
import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.ura.response.data.JourneyTripElement;
import de.quavatra.realtime.app.ura.response.data.LineChange;
import de.quavatra.realtime.app.ura.response.data.PublicTransportTrip;
import de.quavatra.realtime.app.ura.response.data.TripChange;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.Roboto;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.Modalities;

import java.util.ArrayList;

public class TimelineView extends View {

  private static final String TAG = TimelineView.class.getSimpleName();

  /**
   * Integer arithmetic gives 50 * 255 / 100 = 127.
   */
  private static final int MASK_ALPHA = 50 * 255 / 100; // 50%.
  /**
   * Multiplies an element's minimal width to get the smallest gap kept between consecutive element
   * starts; at 1.0 the gap equals that width.
   */
  private static final float MIN_OVERLAP_RATIO = 1.0f;
  /**
   * Static, so all instances share one bitmap; the first constructor that finds it null creates
   * it.
   */
  private static Bitmap progressFrontier = null;
  private final Context context;
  private Paint progressPaint;
  private Paint robotoPaint;
  private Paint robotoCondensedPaint;
  /**
   * Seconds mapped onto the full view width; it can exceed the journey's own span, in which case
   * the journey fills only part of the width.
   */
  private int maxJourneyDurationInS;
  private int progressInS = 0;
  private JourneyWrapper journey;
  /**
   * Rebuilt by setModel in trip element order; the layout methods compare neighbours by index, so
   * the order must match the journey's sequence.
   */
  private ArrayList<AppJourneyElement> timelineComponents;
  /**
   * Set by updateProgressViewData and read by drawProgressBar; it is an empty rectangle whenever
   * the frontier is hidden.
   */
  private RectF glowDestRect;
  /**
   * 2 * 11 / 16 = 1.375; an icon width times this is the space reserved ahead of the text in the
   * decoration fit tests.
   */
  private static final float ARROW_TO_ICON_WIDTH_RATIO = 2.0f * 11 / 16;

  public TimelineView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (Log.V) {
      Log.v(TAG, "new TimelineView()");
    }
    this.context = context;
    // The progress paint must exist before setProgressInS, and the two text paints before any
    // measuring or drawing.
    makeMaskPaint();
    makeProgressPaint();
    makePlainPaint(context);
    makeProgressFrontier();
    makeRobotoPaint(context);
    makeRobotoCondensedPaint(context);
  }

  private void makeMaskPaint() {
    if (Log.V) {
      Log.v(TAG, "makeMaskPaint()");
    }
    Paint maskPaint = new Paint();
    maskPaint.setColor(Color.WHITE);
    maskPaint.setAlpha(MASK_ALPHA);
    maskPaint.setAntiAlias(true);
  }

  private void makeProgressPaint() {
    if (Log.V) {
      Log.v(TAG, "makeProgressPaint()");
    }
    progressPaint = new Paint();
  }

  private void makePlainPaint(Context context) {
    if (Log.V) {
      Log.v(TAG, "makePlainPaint()");
    }
    Paint paint = new Paint();
    paint.setColor(context.getResources().getColor(R.color.plain_background));
  }

  private void makeProgressFrontier() {
    if (Log.V) {
      Log.v(TAG, "makeProgressFrontier()");
    }
    if (progressFrontier == null) {
      float hsv[] = new float[3];
      Resources resources = getResources();
      if (resources != null) {
        // Only hue and saturation are passed on below; brightness is forced to 1.0. If resources
        // is null, hsv stays all zeros.
        Color.colorToHSV(resources.getColor(R.color.primary_branding_color), hsv);
      }

      progressFrontier = ColorizeIconFactory
          .createHsbAdjustedIcon(getContext(), hsv[0], hsv[1], 1.0f, R.drawable.progress_frontier_timeline);
    }
  }

  private void makeRobotoPaint(Context context) {
    if (Log.V) {
      Log.v(TAG, "makeRobotoPaint()");
    }
    Typeface robotoTypeFace = Roboto.create(context, "-Regular");
    robotoPaint = new Paint();
    robotoPaint.setColor(getResources().getColor(R.color.timeline_text_regular));
    robotoPaint.setTypeface(robotoTypeFace);
    robotoPaint.setTextSize(getResources().getDimension(R.dimen.timeline_text_size));
    robotoPaint.setAntiAlias(true);
  }

  private void makeRobotoCondensedPaint(Context context) {
    if (Log.V) {
      Log.v(TAG, "makeRobotoCondensedPaint()");
    }
    Typeface robotoTypefaceCondensed = Roboto.create(context, "Condensed-Regular");
    robotoCondensedPaint = new Paint();
    robotoCondensedPaint.setColor(getResources().getColor(R.color.timeline_text_regular));
    robotoCondensedPaint.setTypeface(robotoTypefaceCondensed);
    robotoCondensedPaint.setTextSize(getResources().getDimension(R.dimen.timeline_text_size));
    robotoCondensedPaint.setAntiAlias(true);
  }

  public void setJourney(JourneyWrapper journey) {
    if (Log.V) {
      Log.v(TAG, "setJourney()");
    }

    // The journey is dereferenced here, so it must be non-null; its own span becomes the scale, so
    // the timeline fills the whole width.
    setModel(journey, (int) (Math.floor(
        (journey.getEndTimeInUnixEpochMillis() - journey.getStartTimeInUnixEpochMillis()) / 1000)));
  }

  public void setModel(JourneyWrapper journey, int maxDurationInS) {
    if (Log.V) {
      Log.v(TAG, "setModel() - maxDurationInS: " + maxDurationInS);
    }
    this.journey = journey;
    if (this.journey != null) {
      // Keeps the scale at least as long as the journey; for example maxDurationInS 600 with a 900
      // s journey gives 900.
      this.maxJourneyDurationInS = Math.max(maxDurationInS, (int) ((this.journey.getEndTimeInUnixEpochMillis() - this
          .journey.getStartTimeInUnixEpochMillis()) / 1000.0));
      timelineComponents = new ArrayList<>(this.journey.getTripElements().size());
      JourneyTripElement currentElement;
      AppJourneyElement appElement;
      Paint modalTypeColor;
      for (JourneyTripElement journeyElement : this.journey.getTripElements()) {
        appElement = new AppJourneyElement();
        currentElement = journeyElement;
        appElement.journeyElement = currentElement;
        modalTypeColor = new Paint();
        modalTypeColor.setColor(Configuration.getColorForSubModality(context, currentElement.getModalType()));
        appElement.modalTypeColor = modalTypeColor;

        // Derived from the element's background colour; it tints both the icon and the line name
        // text.
        appElement.ornamentColor = ColorHelper.getOrnamentColorForBackgroundColor(context,
            appElement.modalTypeColor.getColor());
        appElement.modalTypeBitmap = getModalTypeBitmap(journeyElement, appElement.ornamentColor);
        timelineComponents.add(appElement);
      }
      // Order matters: the shortfall must be known before positions are set, because it shrinks
      // the pixel space they share. Before the first layout pass getWidth may be 0, which is why
      // onSizeChanged repeats both steps.
      int absoluteOverlapSpace = getAbsoluteOverlapSpaceForElements();
      calculateAbsolutePositionAndWidthOfTimelineElements(absoluteOverlapSpace);
      invalidate();
    }
  }

  private Bitmap getModalTypeBitmap(JourneyTripElement journeyElement, int ornamentColor) {
    if (Log.V) {
      Log.v(TAG, "getModalTypeBitmap()");
    }
    int elementDrawableResource;
    // An element reached through a line or trip change shows the change icon instead of its mode
    // icon.
    if ((journey.getLinkFromPreviousElement(journeyElement.getUuid()) instanceof LineChange)
        || (journey.getLinkFromPreviousElement(journeyElement.getUuid()) instanceof TripChange)) {
      elementDrawableResource = R.drawable.ic_small_line_change;
    } else {
      elementDrawableResource = Configuration.getSmallElementDrawableResourceForSubModality(getContext(),
          journeyElement.getModalType());
    }
    // Integer.MIN_VALUE from the configuration means no drawable; the bitmap is then null and
    // widths fall back to the view height.
    return Integer.MIN_VALUE != elementDrawableResource ? ColorizeIconFactory.createIconFromColorWithMask(
        getContext(), ornamentColor, elementDrawableResource) : null;
  }

  /**
   * Returns the pixels lost to crowding on a scale of timeSpanInPx: the shortfall of every gap
   * shorter than the minimal width, plus the shortfall when the space after the last start is
   * narrower than the last element's minimal width. With fewer than two elements it is 0.
   */
  private int getAbsoluteOverlapSpaceForElements() {
    if (Log.V) {
      Log.v(TAG, "getAbsoluteOverlapSpaceForElements()");
    }
    int sumOfAbsoluteOverlap = 0;
    int sumOfOffsetsInPx = 0;
    AppJourneyElement previousElement;
    AppJourneyElement currentElement;
    int maxBitmapWidth;
    double positionOffsetInPx;

    int timeSpanInS = (int) ((journey.getEndTimeInUnixEpochMillis() - journey.getStartTimeInUnixEpochMillis()) / 1000.0);
    double relativeTimeRatio = timeSpanInS / (double) maxJourneyDurationInS;
    // The journey's share of the width; for example 1800 s of a 3600 s scale on a 1000 px view
    // gives 500 px. The next ratio is then 3.6 seconds per pixel.
    int timeSpanInPx = (int) Math.round(relativeTimeRatio * getWidth());
    double relativeWidthRatio = timeSpanInS / (double) timeSpanInPx;

    for (int index = 1; index < timelineComponents.size(); index++) {
      currentElement = timelineComponents.get(index);
      maxBitmapWidth = getMinimalElementWidth(currentElement);
      previousElement = timelineComponents.get(index - 1);
      positionOffsetInPx = getOffsetBetweenElements(currentElement, previousElement, relativeWidthRatio);
      // Example: a minimal width of 40 px and an offset of 25 px add 15 px of shortfall.
      if (positionOffsetInPx < (MIN_OVERLAP_RATIO * maxBitmapWidth)) {
        sumOfAbsoluteOverlap += (MIN_OVERLAP_RATIO * maxBitmapWidth) - positionOffsetInPx;
      }
      // The compound assignment narrows the sum to int, dropping fractions of each offset.
      sumOfOffsetsInPx += positionOffsetInPx; // absolute
      // The end check runs once, on the last element, using its minimal width; for example a 500
      // px span with offsets summing to 480 and a 40 px minimum adds 20.
      if (index == timelineComponents.size() - 1) {
        double endGapOfJourney = (timeSpanInPx - sumOfOffsetsInPx);
        if (endGapOfJourney < maxBitmapWidth) {
          sumOfAbsoluteOverlap += (maxBitmapWidth - endGapOfJourney);
        }
      }
    }
    return sumOfAbsoluteOverlap;
  }

  /**
   * Accounts for the overlap space between elements while positioning them on the timeline.
   *
   * @param absoluteOverlapSpace space in px taken up by overlapping elements
   */
  private void calculateAbsolutePositionAndWidthOfTimelineElements(int absoluteOverlapSpace) {
    if (Log.V) {
      Log.v(TAG, "calculateAbsolutePositionAndWidthOfTimelineElements()");
    }
    double positionOffsetInPx;
    int offsetSumPositionInPx = 0;
    int maxBitmapWidth = 0;
    AppJourneyElement currentElement;
    AppJourneyElement previousElement;

    // total available px = timeSpanInPx - absoluteOverlapSpace
    int timeSpanInS = (int) ((journey.getEndTimeInUnixEpochMillis() - journey.getStartTimeInUnixEpochMillis()) / 1000.0);
    double relativeTimeRatio = timeSpanInS / (double) maxJourneyDurationInS;
    int timeSpanInPx = (int) Math.round(relativeTimeRatio * getWidth());
    // Removing the shortfall makes each pixel stand for more seconds, so proportional offsets
    // shrink to make room for the widened gaps. For example 500 - 35 = 465 px gives 1800 / 465,
    // about 3.87 s per px.
    int totalSpaceInPx = timeSpanInPx - absoluteOverlapSpace;
    double relativeWidthRatio = timeSpanInS / (double) totalSpaceInPx;

    // Requires at least one element, because get(0) on an empty list throws
    // IndexOutOfBoundsException. The first element always starts at x 0.
    currentElement = timelineComponents.get(0);
    currentElement.x = 0;
    currentElement.width = getElementWidth(0, relativeWidthRatio);
    // The width is never below the icon width, or the view height when there is no icon.
    currentElement.width = Math.max(currentElement.width, getMinimalElementWidth(currentElement));

    // iterate the remaining elements, keeping at least the minimal width between their positions
    for (int index = 1; index < timelineComponents.size(); index++) {
      currentElement = timelineComponents.get(index);
      maxBitmapWidth = getMinimalElementWidth(currentElement);
      previousElement = timelineComponents.get(index - 1);
      positionOffsetInPx = getOffsetBetweenElements(currentElement, previousElement, relativeWidthRatio);
      // Crowded gaps are widened to exactly the minimal width; other gaps keep their proportional
      // offset. The int sum narrows each addition.
      if (positionOffsetInPx < (MIN_OVERLAP_RATIO * maxBitmapWidth)) {
        // overlapping
        offsetSumPositionInPx += (MIN_OVERLAP_RATIO * maxBitmapWidth);
      } else {
        // non-overlapping
        offsetSumPositionInPx += positionOffsetInPx;
      }
      currentElement.x = offsetSumPositionInPx;

      // Without a change link, a width can reach past the next element's start; drawing follows
      // list order, so the later bar paints over it.
      currentElement.width = getElementWidth(index, relativeWidthRatio);
      currentElement.width = Math.max(currentElement.width, maxBitmapWidth);
    }
  }

  private double getOffsetBetweenElements(AppJourneyElement currentElement, AppJourneyElement previousElement,
      double timeToPxRatio) {
    if (Log.V) {
      Log.v(TAG, "getOffsetBetweenElements()");
    }
    // Long division by 1000L drops the milliseconds before the value widens to double. An estimate
    // of 0 counts as missing and falls back to the scheduled departure.
    double currentElementStartTimeInS = currentElement.journeyElement.getStart().getEstimatedDepartureInUnixEpochMillis()
        / 1000L;
    if (currentElementStartTimeInS == 0) {
      currentElementStartTimeInS = currentElement.journeyElement.getStart().getScheduledDepartureInUnixEpochMillis()
          / 1000L;
    }
    double previousElementStartTimeInS = previousElement.journeyElement.getStart()
        .getEstimatedDepartureInUnixEpochMillis() / 1000L;
    if (previousElementStartTimeInS == 0) {
      previousElementStartTimeInS = previousElement.journeyElement.getStart().getScheduledDepartureInUnixEpochMillis()
          / 1000L;
    }
    double timeOffsetInS = currentElementStartTimeInS - previousElementStartTimeInS;
    // Dividing seconds by seconds-per-pixel gives pixels; the result is negative if the current
    // element departs before the previous one.
    double positionOffsetInPx = timeOffsetInS / timeToPxRatio;
    return positionOffsetInPx;
  }

  private int getMinimalElementWidth(AppJourneyElement journeyElement) {
    if (Log.V) {
      Log.v(TAG, "getMinimalElementWidth()");
    }

    // Without a bitmap, the element is treated as a square as tall as the view.
    int elementWidth = getHeight();
    if (journeyElement.modalTypeBitmap != null) {
      elementWidth = journeyElement.modalTypeBitmap.getWidth();
      if ((journey.getLinkFromPreviousElement(journeyElement.journeyElement.getUuid()) instanceof TripChange)
          || (journey.getLinkFromPreviousElement(journeyElement.journeyElement.getUuid()) instanceof LineChange)) {
        int inset =
            (int) (0.5f + context.getResources().getDimensionPixelSize(R.dimen.timeline_change_headspace));
        // Matches the changeIndent used in drawTimelineElement, so an icon shifted by the indent
        // still fits; for example height 48 and inset 8 add 0.25 * 32 = 8 px.
        elementWidth += 0.25f * (getHeight() - 2 * inset);
      }
    }
    return elementWidth;
  }

  private float getElementWidth(int index, double timeToPxRatio) {
    if (Log.V) {
      Log.v(TAG, "getElementWidth()");
    }
    AppJourneyElement currentElement = timelineComponents.get(index);

    // Start by using the duration to compute the pixel width
    float elementWidth = (int) (currentElement.journeyElement.getDurationInS() / timeToPxRatio);

    // A change-linked element reads index + 1, so a following element must exist in
    // timelineComponents.
    if (journey.getLinkToNextElement(currentElement.journeyElement.getUuid()) instanceof LineChange
        || journey.getLinkToNextElement(currentElement.journeyElement.getUuid()) instanceof TripChange) {
      // An element with a change link to the next element ends where the next element starts.

      double currentElementStartTimeInS = currentElement.journeyElement.getStart()
          .getEstimatedDepartureInUnixEpochMillis() / 1000L;
      if (currentElementStartTimeInS == 0) {
        currentElementStartTimeInS = currentElement.journeyElement.getStart()
            .getScheduledDepartureInUnixEpochMillis() / 1000L;
      }
      double nextElementStartTimeInS = timelineComponents.get(index + 1).journeyElement.getStart()
          .getEstimatedDepartureInUnixEpochMillis() / 1000L;
      if (nextElementStartTimeInS == 0) {
        nextElementStartTimeInS = timelineComponents.get(index + 1).journeyElement.getStart()
            .getScheduledDepartureInUnixEpochMillis() / 1000L;
      }
      double timeOffsetInS = nextElementStartTimeInS - currentElementStartTimeInS;
      elementWidth = (float) (timeOffsetInS / timeToPxRatio);
    }

    return elementWidth;
  }

  public void setProgressInS(int progressInS) {
    if (Log.V) {
      Log.v(TAG, "setProgressInS() - progressInS: " + progressInS);
    }
    this.progressInS = progressInS;
    updateProgressViewData();
    postInvalidate();
  }

  private void updateProgressViewData() {
    if (Log.V) {
      Log.v(TAG, "updateProgressViewData()");
    }
    float endX = getWidth();
    // timeSpanInPx works out to the view width up to float rounding. Progress is clamped to
    // 0..width; for example 900 s of 3600 s on 1000 px gives 250 px.
    float timeToPxRatio = endX / (float) maxJourneyDurationInS;
    float timeSpanInPx = timeToPxRatio * (float) maxJourneyDurationInS;
    float progressInPx;
    progressInPx = Math.max(0, Math.min(timeToPxRatio * (float) progressInS, timeSpanInPx));
    // The gradient runs from 25 % black one view width left of the frontier to 75 % black at the
    // frontier. With CLAMP, the rectangle drawn from 0 gets darker towards the current position.
    Shader gradient = new LinearGradient(progressInPx - getWidth(), 0, progressInPx, 0,
        Color.argb((int) (255.0f * 0.25f), 0, 0, 0), Color.argb((int) (255.0f * 0.75f), 0, 0, 0),
        Shader.TileMode.CLAMP);
    progressPaint.setShader(gradient);
    // The glow shows only while the frontier is strictly inside the span. Its square box reaches
    // 0.95 of the height behind the frontier and 0.05 ahead of it.
    if (progressInPx >= 1 && progressInPx < timeSpanInPx) {
      glowDestRect = new RectF(progressInPx - 0.95f * getHeight(), 0, progressInPx + 0.05f * getHeight(), getHeight());
    } else {
      glowDestRect = new RectF(0, 0, 0, 0);
    }
  }

  @Override
  protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

    // Both the layout and the gradient depend on the new size; with no journey there is nothing to
    // lay out.
    if (journey != null) {
      int absoluteOverlapSpace = getAbsoluteOverlapSpaceForElements();
      calculateAbsolutePositionAndWidthOfTimelineElements(absoluteOverlapSpace);
      updateProgressViewData();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Log.V) {
      Log.v(TAG, "onDraw()");
    }
    if (journey != null) {
      setBackgroundColor(context.getResources().getColor(R.color.plain_background));
      // The elements are drawn first so that the progress shading and glow lie on top of them.
      drawTimeLineElements(canvas);
      drawProgressBar(canvas);
    }
  }

  private void drawTimeLineElements(Canvas canvas) {
    if (Log.V) {
      Log.v(TAG, "drawTimeLineElements()");
    }
    for (AppJourneyElement currentElement : timelineComponents) {
      drawTimelineElement(canvas, currentElement);
    }
  }

  private float drawTimelineElement(Canvas canvas, AppJourneyElement journeyElement) {
    if (Log.V) {
      Log.v(TAG, "drawTimelineElement()");
    }
    // Unlike getMinimalElementWidth, this is the bare icon width without the change indent; the
    // decoration tests add changeIndent separately.
    int elementWidth = getHeight();
    if (journeyElement.modalTypeBitmap != null) {
      elementWidth = journeyElement.modalTypeBitmap.getWidth();
    }
    // Mutates the stored width at draw time, so a bar is never narrower than its icon.
    journeyElement.width = Math.max(MIN_OVERLAP_RATIO * elementWidth, journeyElement.width);
    canvas.drawRect(journeyElement.x, 0, journeyElement.x + journeyElement.width, getHeight(), journeyElement.modalTypeColor);
    String lineNameString = getLineNameStringForElement(journeyElement);
    if (journey.getLinkFromPreviousElement(journeyElement.journeyElement.getUuid()) instanceof TripChange) {
      // No line name is shown after a Trip Change
      lineNameString = "";
    }
    float lineNameWidth = getLineNameWidth(lineNameString);
    float condensedLineNameWidth = getCondensedLineNameWidth(lineNameString);
    float lineNameHeight = getLineNameHeight(lineNameString);

    // Vertical Alignment of full and condensed label
    float lineNameBottomOffset = (getHeight() - lineNameHeight) / 2.0f;
    float lineNamePositionY = lineNameHeight + lineNameBottomOffset;

    float changeIndent = 0.0f;
    if ((journey.getLinkFromPreviousElement(journeyElement.journeyElement.getUuid()) instanceof TripChange)
        || (journey.getLinkFromPreviousElement(journeyElement.journeyElement.getUuid()) instanceof LineChange)) {
      // Indicate Line Change to user
      int inset = (int) (0.5f + context.getResources().getDimensionPixelSize(R.dimen.timeline_change_headspace));
      changeIndent = 0.25f * (getHeight() - 2 * inset);
    }

    // Take the decision on how to decorate the modal type boxes with ornamental elements
    float currentX = journeyElement.x + changeIndent;
    // text color / next element
    robotoPaint.setColor(journeyElement.ornamentColor);
    // Individual mobility always gets only the icon. Other elements get the icon with regular text
    // if the width covers 1.375 icon widths, the text and the indent, then the icon with condensed
    // text, else text alone. For example a 32 px icon with 50 px of regular text needs 94 px.
    if (Modalities.isIndividual(journeyElement.journeyElement.getModalType())) {
      // Option #1: Short: individual mobility identifier, e.g. CAR, BIKE, ...
      drawIconOnlyElementDecoration(canvas, journeyElement, currentX, elementWidth);
    } else if (journeyElement.width
        >= (ARROW_TO_ICON_WIDTH_RATIO * elementWidth + lineNameWidth + changeIndent)) {
      // Option #2: Full text (render icon + full text with whole line name)
      drawFullElementDecoration(canvas, journeyElement, currentX, elementWidth, lineNameString, lineNamePositionY);
    } else if (journeyElement.width
        >= changeIndent + (ARROW_TO_ICON_WIDTH_RATIO * elementWidth + condensedLineNameWidth)) {
      // Option #3: Reduced Text (render icon + condensed line name)
      drawCondensedElementDecoration(canvas, journeyElement, currentX, elementWidth, lineNameString,
          lineNamePositionY);
    } else {
      // Option #4: Bare text (largest text that fits into width)
      Paint textPaint;
      float requiredTextWidth;
      // In the text-only case, the regular font is kept if the width exceeds a quarter icon width
      // plus the regular text; otherwise the condensed font is used.
      if (journeyElement.width > (0.25f * elementWidth + lineNameWidth)) {
        textPaint = robotoPaint;
        requiredTextWidth = lineNameWidth;
      } else {
        textPaint = robotoCondensedPaint;
        requiredTextWidth = condensedLineNameWidth;
      }
      // Colours whichever paint was chosen, since the condensed paint otherwise keeps its default
      // text colour.
      textPaint.setColor(journeyElement.ornamentColor);
      drawMinimalElementDecoration(canvas, currentX, journeyElement.width, lineNameString, requiredTextWidth,
          textPaint);
    }

    // The right edge of the bar; drawTimeLineElements ignores the returned value.
    return journeyElement.x + journeyElement.width;
  }

  private void drawFullElementDecoration(Canvas canvas, AppJourneyElement journeyElement,
      float currentX, int elementWidth, String lineNameString, float lineNamePositionY) {
    // Draw icon first, full text second
    if (Log.V) {
      Log.v(TAG, "drawFullElementDecoration()");
    }
    drawModalTypeIcon(canvas, journeyElement, currentX, elementWidth);
    // The text starts one icon width after currentX, even though the fit test reserved 1.375 icon
    // widths.
    canvas.drawText(lineNameString, elementWidth + currentX, lineNamePositionY,
        robotoPaint);
  }

  private void drawCondensedElementDecoration(Canvas canvas,
      AppJourneyElement journeyElement, float currentX, int elementWidth, String lineNameString,
      float lineNamePositionY) {
    // Draw icon first, condensed text second
    if (Log.V) {
      Log.v(TAG, "drawCondensedElementDecoration()");
    }
    drawModalTypeIcon(canvas, journeyElement, currentX, elementWidth);
    canvas.drawText(lineNameString, elementWidth + currentX, lineNamePositionY,
        robotoCondensedPaint);
  }

  private void drawMinimalElementDecoration(Canvas canvas,
      float currentX, float elementWidth, String text, float textWidth, Paint freeTextPaint) {
    if (Log.V) {
      Log.v(TAG, "drawMinimalElementDecoration()");
    }
    // The space given to the text is the smaller of half the height plus the measured text width,
    // and the bar width minus a quarter of the height.
    drawAutoFitTextWithFontPaint(canvas, text, currentX,
        Math.min(getHeight() * 0.5f + textWidth, elementWidth - 0.25f * getHeight()),
        freeTextPaint);
  }

  private void drawIconOnlyElementDecoration(Canvas canvas,
      AppJourneyElement journeyElement, float currentX, int elementWidth) {
    if (Log.V) {
      Log.v(TAG, "drawIconOnlyElementDecoration()");
    }
    drawModalTypeIcon(canvas, journeyElement, currentX, elementWidth);
  }

  private void drawAutoFitTextWithFontPaint(Canvas canvas, String text,
      float currentX, float availableWidth, Paint freeTextPaint) {
    if (Log.V) {
      Log.v(TAG, "drawAutoFitTextWithFontPaint()");
    }
    float textSize = getResources().getDimension(R.dimen.timeline_text_size);
    Rect textBounds = new Rect();
    freeTextPaint.getTextBounds(text, 0, text.length(), textBounds);
    // Shrinks the font one pixel at a time until the text fits the available width minus the icon
    // margin; the shared paint's size is restored after drawing.
    while (textBounds.width() > (availableWidth
        - context.getResources().getDimensionPixelSize(R.dimen.timeline_icon_margin))) {
      textSize -= 1;
      freeTextPaint.setTextSize(textSize);
      freeTextPaint.getTextBounds(text, 0, text.length(), textBounds);
    }
    // Puts the baseline so that the measured text box is centred vertically.
    float lineNamePositionY = ((getHeight() - textBounds.height()) / 2.0f) + textBounds.height();
    canvas.drawText(text,
        currentX + context.getResources().getDimensionPixelSize(R.dimen.timeline_icon_margin),
        lineNamePositionY, freeTextPaint);
    freeTextPaint.setTextSize(getResources().getDimension(R.dimen.timeline_text_size));
  }

  private void drawModalTypeIcon(Canvas canvas, AppJourneyElement journeyElement, float elementStartX,
      float elementWidth) {
    if (Log.V) {
      Log.v(TAG, "drawModalTypeIcon()");
    }
    // Centres the icon vertically, using elementWidth as its height.
    float bitmapVerticalOffset = (getHeight() - (elementWidth)) / 2.0f;
    if (journeyElement.modalTypeBitmap != null) {
      canvas.drawBitmap(journeyElement.modalTypeBitmap, elementStartX, bitmapVerticalOffset, null);
    }
  }

  private String getLineNameStringForElement(AppJourneyElement journeyElement) {
    if (Log.V) {
      Log.v(TAG, "getLineNameStringForElement()");
    }
    String lineNameString;
    if (journeyElement.journeyElement instanceof PublicTransportTrip) {
      lineNameString = ((PublicTransportTrip) journeyElement.journeyElement).getLineName();
    } else {
      lineNameString = "";
    }
    return lineNameString;
  }

  private float getLineNameWidth(String lineNameString) {
    if (Log.V) {
      Log.v(TAG, "getLineNameWidth() - lineName: " + lineNameString);
    }
    return getLineNameWidthForFontPaint(lineNameString, robotoPaint);
  }

  private float getCondensedLineNameWidth(String lineNameString) {
    if (Log.V) {
      Log.v(TAG, "getCondensedLineNameWidth() - lineName: " + lineNameString);
    }
    return getLineNameWidthForFontPaint(lineNameString, robotoCondensedPaint);
  }

  private float getLineNameWidthForFontPaint(String lineNameString, Paint textPaint) {
    if (Log.V) {
      Log.v(TAG, "getLineNameWidthForFontPaint() - lineName: " + lineNameString);
    }
    // A void line name measures 0, so unnamed elements need only icon space in the fit tests.
    return StringUtils.isNonVoid(lineNameString) ? textPaint.measureText(lineNameString) : 0;
  }

  private float getLineNameHeight(String lineNameString) {
    if (Log.V) {
      Log.v(TAG, "getLineNameHeight() - lineName: " + lineNameString);
    }
    if (StringUtils.isNonVoid(lineNameString)) {
      Rect textBounds = new Rect();
      robotoPaint.getTextBounds(lineNameString, 0, lineNameString.length(), textBounds);
      return textBounds.height();
    } else {
      return 0;
    }
  }

  private void drawProgressBar(Canvas canvas) {
    if (Log.V) {
      Log.v(TAG, "drawProgressBar()");
    }
    float endX = getWidth();
    float timeToPxRatio = endX / (float) maxJourneyDurationInS;
    float timeSpanInPx = timeToPxRatio * (float) maxJourneyDurationInS;
    // Same clamp as in updateProgressViewData; the travelled part is darkened from x 0 up to the
    // frontier.
    float progressInPx = Math.max(0, Math.min(timeToPxRatio * (float) progressInS, timeSpanInPx));
    canvas.drawRect(0, 0, progressInPx, getHeight(), progressPaint);

    if (progressInPx >= 1 && progressInPx < timeSpanInPx) {
      // A null source rectangle scales the whole frontier bitmap into glowDestRect.
      canvas.drawBitmap(progressFrontier, null, glowDestRect, null);
    }
  }

  /**
   * Per-element layout data: x and width are in pixels, set by the layout pass and widened again
   * while drawing.
   */
  class AppJourneyElement {

    JourneyTripElement journeyElement;
    float x;
    float width;
    Paint modalTypeColor;
    Bitmap modalTypeBitmap;
    int ornamentColor;

    private AppJourneyElement() {
    }
  }
}

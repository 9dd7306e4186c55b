/*
 * Draws one filled circle as wide as the view, whose centre moves down the view as progress goes
 * from 0 at the top to 1 at the bottom. Progress and colour come from styled XML attributes,
 * defaulting to 0 and opaque white. The setters change them later and request a redraw.
 */
package de.quavatra.realtime.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

public class VerticalJourneyProgressIndicator extends View {

  private static final String TAG = VerticalJourneyProgressIndicator.class.getName();

  private Paint paint;

  private float progress = 0.0f;
  private int color = 0xffffffff;

  public VerticalJourneyProgressIndicator(Context context) {
    super(context);
    init(null, 0);
  }

  public VerticalJourneyProgressIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public VerticalJourneyProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {
    if (Log.V) {
      Log.v(TAG, "init()");
    }
    final TypedArray a = getContext().obtainStyledAttributes(
        attrs, R.styleable.VerticalJourneyProgressIndicator, defStyle, 0);

    // Indexes 0 and 1 are positions within the styleable array passed to obtainStyledAttributes.
    progress = a.getFloat(0, 0.0f);
    color = a.getColor(1, 0xffffffff);

    // The TypedArray must be recycled once both values have been read.
    a.recycle();

    initPaint();
  }

  private void initPaint() {
    if (Log.V) {
      Log.v(TAG, "initPaint()");
    }
    paint = new Paint();
    paint.setAntiAlias(true);

    updatePaint();
  }

  private void updatePaint() {
    if (Log.V) {
      Log.v(TAG, "updatePaint()");
    }
    // The paint keeps its own colour, so every change to color must go through here before
    // drawing.
    paint.setColor(color);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The radius is half the width; at progress 0 or 1, half the circle falls outside the view.
    canvas.drawCircle(getWidth() / 2.0f, getHeight() * progress, getWidth() / 2.0f, paint);
  }

  public float getProgress() {
    if (Log.V) {
      Log.v(TAG, "getProgress()");
    }
    return progress;
  }

  public void setProgress(float progress) {
    if (Log.V) {
      Log.v(TAG, "setProgress()");
    }
    this.progress = progress;
    // postInvalidate lets progress be updated from a thread other than the UI thread.
    postInvalidate();
  }


  public
  int getColor() {
    if (Log.V) {
      Log.v(TAG, "getColor()");
    }
    return color;
  }

  public void setColor(int color) {
    if (Log.V) {
      Log.v(TAG, "setColor()");
    }
    this.color = color;
    updatePaint();
    postInvalidate();
  }
}

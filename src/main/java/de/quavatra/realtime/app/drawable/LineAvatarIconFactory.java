/*
 * Draws round avatars that show a line name as text on a color chosen for the line, and keeps them
 * in a static LruCache of 100 entries. The getter builds a key from the line name, modality and
 * arrow-stop flag. On a miss, the builder picks a color, gets a plain circle from
 * ColorizeIconFactory, and draws the name shrunk to fit in ColorHelper's contrast color.
 */
package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.Roboto;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class LineAvatarIconFactory {
	private static final String TAG = LineAvatarIconFactory.class.getName();

	// Verwendet einen Cache um das Erzeugen der Avatar-Icons nur einmal
	// durchzuführen
	private static final LruCache<String, Drawable> avatarDrawablesCache = new LruCache<String, Drawable>(
			100);

	public static Drawable getAvatarDrawableForLineName(Context context,
			String lineName, String modality, boolean isArrowStop) {
		if (Log.V)
			Log.v(TAG, "getAvatarDrawableForLineName");
		// The parts are joined with no separator. Example: "12", "bus" and true give "12bustrue",
		// and a null modality appears as "null".
		String modalityWithArrowStopInfo = lineName + modality + isArrowStop;
		if (avatarDrawablesCache.get(modalityWithArrowStopInfo) == null) {
			BitmapDrawable newDrawable = newAvatarDrawableForLineName(context,
					lineName, modality, isArrowStop);
			avatarDrawablesCache.put(modalityWithArrowStopInfo, newDrawable);
		}
		return avatarDrawablesCache.get(modalityWithArrowStopInfo);
	}

	private static BitmapDrawable newAvatarDrawableForLineName(Context context,
			String lineName, String modality, boolean isArrowStop) {
		if (Log.V)
			Log.v(TAG, "newAvatarDrawableForLineName()");

		int color;
		// Arrow stops always get the secondary branding color, whatever their modality.
		if (isArrowStop) {
			color = context.getResources().getColor(
					R.color.secondary_branding_color);
		} else if (modality != null) {
			color = Configuration.getColorForSubModality(context, modality);
		} else {
			color = Color.WHITE;
		}

		// Use a sensible default if we can't find the color.
		if (color == Color.WHITE) {
			color = context.getResources().getColor(
					R.color.primary_branding_color);
		}

		Bitmap result = ColorizeIconFactory.createBasicAvatarBitmapFromColor(
				context, color);

		drawAutoFitTextWithFontPaint(context, new Canvas(result), lineName,
				ColorHelper.getOrnamentColorForBackgroundColor(context, color));

		return new BitmapDrawable(context.getResources(), result);

	}

	private static void drawAutoFitTextWithFontPaint(Context context,
			Canvas canvas, String text, int color) {
		if (Log.V)
			Log.v(TAG, "drawAutoFitTextWithFontPaint()");

		int avatarSize = context.getResources().getDimensionPixelSize(
				R.dimen.avatar_size);

		Typeface font = Roboto.create(context, "Condensed-Regular");

		// set desired font, style and color
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTypeface(font);
		paint.setTextSize(context.getResources().getDimension(
				R.dimen.timeline_text_size));
		paint.setAntiAlias(true);

		// measure text with maximum text size
		float textSize = context.getResources().getDimension(
				R.dimen.timeline_text_size);
		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);

		// auto fit text size to avatar circle
		while (textBounds.width() > avatarSize / 2) {
			textSize--;
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), textBounds);
		}

		final int textHeight = textBounds.height();
		// The text box is centered vertically and the baseline sits at its bottom. Example: avatar
		// 48 and text height 14 give (48 - 14) / 2 + 14 = 31.
		final float verticalTextOffset = (avatarSize - textHeight) / 2.0f + textHeight;

		// The measured width is centered horizontally. Example: width 20 in a 48 px avatar starts
		// at (48 - 20) / 2 = 14.
		canvas.drawText(text, (float) (avatarSize - textBounds.width()) / 2.0f,
				verticalTextOffset, paint);

		paint.setTextSize(context.getResources().getDimension(
				R.dimen.timeline_text_size));

	}
}

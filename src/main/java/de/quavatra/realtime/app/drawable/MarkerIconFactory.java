package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ura.response.UraVehicleLocationResponse;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.Roboto;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Factory for creating bitmaps that can be used as marker icons in map views.
 */
public class MarkerIconFactory {

	/**
	 * The relative x position of the center of the number/modality text used as
	 * indicator for stop points markers relative to the whole marker icon
	 * bitmap.
	 */
	public static final float INDICATOR_TEXT_CENTER_RELATIVE_X = 0.3f;

	/**
	 * The relative y position of the center of the number/modality text used as
	 * indicator for stop points markers relative to the whole marker icon
	 * bitmap.
	 */
	public static final float INDICATOR_TEXT_CENTER_RELATIVE_Y = 0.270270270270270270270270270f;

	/** Log tag */
	private static final String TAG = MarkerIconFactory.class.getName();

	/** The cache for already built vehicle marker drawables. */
	private static final LruCache<String, Bitmap> vehicleMarkerDrawableCache = new LruCache<String, Bitmap>(
			100);

	/** The cache for already built stop point marker drawables. */
	private static final LruCache<String, Bitmap> stopPointMarkerIconDrawableCache = new LruCache<String, Bitmap>(
			100);
	

	/**
	 * Static method that returns the correct icon drawable for the stop point
	 * URA marker.
	 * 
	 * @param context
	 *            The current context, for example the activity or fragment in
	 *            which the icon shall be used. Should not be null!
	 * @param mode
	 *            The mode or sub mode of transport related with the stop point.
	 *            Should not be null! Otherwise a default color will be used.
	 * @param stopPointIndicator
	 *            A string that can be used as indicator for the icon, that will
	 *            be placed in the icon, if indicators are enabled and it is not
	 *            void and at most three characters long.
	 * @param rideNow
	 *            Determines if the marker shall be displayed as a ride now
	 *            marker or not.
	 * @return A bitmap object that can be used as bus stop indicator icon or
	 *         ride now icon - or null, if the context is null.
	 */
	public static Bitmap stopPointMarkerIcon(Context context, String mode, String stopPointIndicator, boolean rideNow) {
		if (Log.D) {
			Log.d(TAG, "stopPointMarkerIcon()");
		}

		// Key example: indicator "12", rideNow false and a known mode "bus" give "bus_12_false". A
		// null indicator becomes the text "null" in the key.
		String cacheKey = stopPointIndicator + "_" + rideNow;

		// Unknown modes are left out of the key. All of them therefore share whichever bitmap was
		// built first for that indicator and rideNow value.
		if (Configuration.isKnownModality(mode)) {
			cacheKey = mode + "_" + cacheKey;
		}

		// is the needed bitmap already present in the cache?
		if (null == stopPointMarkerIconDrawableCache.get(cacheKey)) {
			// create a new instance
			Bitmap newIconBitmap = newStopPointMarkerIcon(context, mode, stopPointIndicator, rideNow);

			// does a new bitmap exists?
			if (null != newIconBitmap) {
				// store it in the cache
				stopPointMarkerIconDrawableCache.put(cacheKey, newIconBitmap);
			}

		}

		// Null when the build failed (null context or a missing bitmap). Failures are never put
		// into the cache, so they are retried on every call.
		return stopPointMarkerIconDrawableCache.get(cacheKey);
	}

	/**
	 * Static method that creates and returns the correct icon drawable for the
	 * stop point URA marker.
	 * 
	 * The pin is drawn on top of a fixed size shadow bitmap.
	 * 
	 * Attention: This method is time consuming and work intensive! Use the
	 * cached version stopPointMarkerIcon() instead!
	 * 
	 * @param context
	 *            The current context, for example the activity or fragment in
	 *            which the icon shall be used. Should not be null!
	 * @param mode
	 *            The mode or sub mode of transport related with the stop point.
	 *            Should not be null! Otherwise a default color will be used.
	 * @param stopPointIndicator
	 *            A string that can be used as indicator for the icon, that will
	 *            be placed in the icon, if indicators are enabled and it is not
	 *            void and at most three characters long.
	 * @param rideNow
	 *            Determines if the marker shall be displayed as a ride now
	 *            marker or not.
	 * @return A bitmap object that can be used as bus stop indicator icon or
	 *         ride now icon - or null, if the context is null or a bitmap could
	 *         not be created.
	 */
	private static Bitmap newStopPointMarkerIcon(Context context, String mode, String stopPointIndicator,
			boolean rideNow) {
		if (Log.D) {
			Log.d(TAG, "newStopPointMarkerIcon()");
		}

		Bitmap result = null;

		if (context == null) {
			if (Log.E) {
				Log.e(TAG, "stopPointMarkerIcon() - The given context is null.");
			}
		} else {

			int staticMarkerColor = Configuration.getColorForSubModality(context, mode);

			if (rideNow) {
				// Ride-now markers use a shaded variant of the modality color, which is why
				// rideNow is part of the cache key.
				staticMarkerColor = ColorHelper.getShadedColor(staticMarkerColor, 0.35);
			}

			// Text is drawn only with indicators enabled in the configuration and 1 to 3
			// characters. Otherwise the modality icon is drawn into the pin instead.
			boolean textToDisplay = Configuration.getConfiguration().getAppearance().isStopPointIndicatorsEnabled()
					&& StringUtils.isNonVoid(stopPointIndicator) && stopPointIndicator.length() <= 3;

			Bitmap iconDarkBitmap = ColorizeIconFactory.createIconFromColorWithMask(context, staticMarkerColor,
					R.drawable.map_pin);

			if (null != iconDarkBitmap) {
				// Canvas needs a mutable bitmap, so the colorized pin is copied as a mutable
				// ARGB_8888 bitmap before anything is drawn on it.
				Bitmap markerBitmap = iconDarkBitmap.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(markerBitmap);

				Paint paint = new Paint();
				paint.setColor(Color.WHITE);

				// Text and inner icon share one ornament color, derived from the final pin color
				// including the ride-now shading.
				int ornamentColor = ColorHelper.getOrnamentColorForBackgroundColor(context, staticMarkerColor);

				if (textToDisplay) {

					float textSize = 0.0f;

					// Shorter indicators get larger text: 1 character large, 2 medium, 3 small.
					if (stopPointIndicator.length() == 1) {
						textSize = context.getResources().getDimension(R.dimen.indicator_large_text_size);
					} else if (stopPointIndicator.length() == 2) {
						textSize = context.getResources().getDimension(R.dimen.indicator_medium_text_size);
					} else {
						textSize = context.getResources().getDimension(R.dimen.indicator_small_text_size);
					}

					Paint paintText = new Paint();
					paintText.setStyle(Paint.Style.FILL);
					paintText.setColor(ornamentColor);
					paintText.setTextSize(textSize);
					paintText.setTextAlign(Paint.Align.CENTER);
					paintText.setFakeBoldText(true);
					paintText.setSubpixelText(true);
					paintText.setTypeface(Typeface.SANS_SERIF);
					paintText.setAntiAlias(true);

					// drawText takes the baseline as y, so adding half the text size puts the
					// baseline below the target center. Both offsets scale with the bitmap width.
					// Example: a 74 px wide pin with text size 24 gives x = 74 × 0.3 = 22.2
					// (centered by Align.CENTER) and y = ceil(12 + 74 × 0.2703) = 32.
					float centering = textSize / 2.0f;

					canvas.drawText(stopPointIndicator, markerBitmap.getWidth() * INDICATOR_TEXT_CENTER_RELATIVE_X,
							(float) Math.ceil(centering + markerBitmap.getWidth() * INDICATOR_TEXT_CENTER_RELATIVE_Y),
							paintText);
				} else {

					Bitmap iconBitmap = ColorizeIconFactory.createIconFromColorWithMask(context, ornamentColor,
							Configuration.getSmallStopDrawableResourceForSubModality(context, mode));
					int iconPadding = context.getResources()
							.getDimensionPixelSize(R.dimen.icon_in_map_pin_padding);
					// If the colorized inner icon cannot be built, the pin is kept without it.
					if (null != iconBitmap) {
						canvas.drawBitmap(iconBitmap, iconPadding, iconPadding, paint);
					}
				}

				// The highlight is not colorized!
				Bitmap highlightBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.map_pin_highlight);
				// Drawn after the text or icon, so the uncolored highlight lies on top of them.
				canvas.drawBitmap(highlightBitmap, 0, 0, paint);

				// The shadow is not colorized either; the marker is drawn on
				// top of it.
				Bitmap iconShadowBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.map_pin_shadow);

				// The result takes the shadow bitmap's size. The marker is drawn at its top-left,
				// so any part beyond the shadow's bounds is clipped. Without a shadow there is no
				// result.
				if (iconShadowBitmap == null) {
					result = null;
				} else {
					result = iconShadowBitmap.copy(Bitmap.Config.ARGB_8888, true);
					Canvas shadowBitmapCanvas = new Canvas(result);
					shadowBitmapCanvas.drawBitmap(markerBitmap, 0, 0, paint);
				}
			}
		}

		return result;
	}

	/**
	 * Static method that returns a cached bitmap that can be used as marker for
	 * the current position of a vehicle in a map.
	 * 
	 * @param context
	 *            This can normally be the activity or fragment in which the marker shall be used. Shall not be null!
	 * @param vehicle
	 *            The vehicle for which the icon shall be returned. Shall not be null or a vehicle without a vehicle id!
	 * @return The (cached) bitmap that can be used as marker for the vehicle.
	 */
	public static Bitmap getVehicleMarkerIcon(Context context, UraVehicleLocationResponse vehicle) {
		if (Log.V) {
			Log.v(TAG, "getVehicleMarkerIcon");
		}

		// is the needed bitmap already present in the cache?
		if (null == vehicleMarkerDrawableCache.get(vehicle.getVehicleId())) {

			// create a new instance
			BitmapDrawable newDrawable = newVehicleMarkerIcon(context, vehicle);
			// The line name is baked into the bitmap, and the bitmap is cached by vehicle id only.
			// Later calls for the same id return the first bitmap unchanged until it is evicted
			// from the 100 entries.
			Bitmap newIconBitmap = newDrawable.getBitmap();

			// store it in the cache
			vehicleMarkerDrawableCache.put(vehicle.getVehicleId(), newIconBitmap);

		}

		return vehicleMarkerDrawableCache.get(vehicle.getVehicleId());

	}

	/**
	 * Utility method that returns a new drawable bitmap that can be used as icon for vehicle markers to be displayed
	 * in a map.
	 * 
	 * Using this bitmap should be replaced by using the cached drawable version instead.
	 * 
	 * @param context
	 *            This can normally be the activity or fragment in which the icon shall be used. Shall not be null!
	 * @param vehicle
	 *            The vehicle for which the icon shall be returned. Shall not be null!
	 * @return The new drawable that can be used as marker for the vehicle: a circle in the primary branding color
	 *         with the line name.
	 */
	private static BitmapDrawable newVehicleMarkerIcon(Context context, UraVehicleLocationResponse vehicle) {
		int backgroundColor = context.getResources().getColor(R.color.primary_branding_color);
		int iconSizeDimension = context.getResources().getDimensionPixelSize(R.dimen.vehicle_marker_size);

		// A square bitmap of the marker size. ARGB_8888 keeps the area outside the circle
		// transparent.
		Bitmap result = Bitmap.createBitmap(iconSizeDimension, iconSizeDimension, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		canvas.drawARGB(0, 0, 0, 0);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);

		canvas.drawCircle(iconSizeDimension / 2.0f, // x center
				iconSizeDimension / 2.0f, // y center
				iconSizeDimension / 2.0f, // radius
				paint);

		int textColor = context.getResources().getColor(R.color.white);

		drawAutoFitTextWithFontPaint(context, canvas, vehicle.getVehicleLineName(), textColor);

		return new BitmapDrawable(context.getResources(), result);

	}

	/**
	 * Utility method that draws the given text centered on the canvas and
	 * shrinks its text size until it fits into half the vehicle marker size.
	 * 
	 * @param context
	 *            This can be for example the fragment/activity where the text
	 *            shall be finally be drawn. Shall not be null!
	 * @param canvas
	 *            The canvas on which the text shall be drawn. Shall not be
	 *            null!
	 * @param text
	 *            The text that shall be integrated into the canvas.
	 * @param textColor
	 *            The color of the text as RGB int.
	 */
	private static void drawAutoFitTextWithFontPaint(Context context, Canvas canvas, String text, int textColor) {
		if (Log.V) {
			Log.v(TAG, "drawAutoFitTextWithFontPaint()");
		}

		int iconSizeDimension = context.getResources().getDimensionPixelSize(R.dimen.vehicle_marker_size);
		float textSize = context.getResources().getDimension(R.dimen.vehicle_line_name_text_size);

		Typeface font = Roboto.create(context, "Condensed-Regular");
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(font);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);

		// Auto-fitting of the text to the width of the icon
		Rect bounds = new Rect();
		// A null line name leaves just the colored circle.
		if (text != null) {
			paint.getTextBounds(text, 0, text.length(), bounds);
			// Shrinks the text by 1 px per step until it is at most half the marker size wide.
			// Example: a 48 px marker allows at most 24 px.
			while (bounds.width() > iconSizeDimension / 2) {
				textSize -= 1;
				paint.setTextSize(textSize);
				paint.getTextBounds(text, 0, text.length(), bounds);
			}

			// Centers the text's bounds box. Example: on a 48 px marker, text 16 px high and 24 px
			// wide gets baseline y = 16 + 16 = 32 and x = 12.
			float y = (iconSizeDimension - bounds.height()) / 2.0f + bounds.height();
			float x = (iconSizeDimension - bounds.width()) / 2.0f;

			canvas.drawText(text, x, y, paint);
		}

		// rollback the text size
		paint.setTextSize(context.getResources().getDimension(R.dimen.timeline_text_size));
	}

}

/*
 * Builds recolored icon bitmaps from drawable resources, plus plain circle avatars, and keeps the
 * recolored icons in two static LRU caches. Each public mask or HSB method builds a cache key from
 * screen density, orientation, resource id and the color arguments. On a miss it decodes the
 * resource, passes it to the private per-pixel overload of the same name, and stores the result.
 * Both public methods return null when the resource does not decode to a bitmap; nothing is cached
 * in that case, so the next call tries again. The avatar method draws a new bitmap on every call
 * and does not cache it.
 */
package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.util.LruCache;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

public class ColorizeIconFactory {
	private static final String TAG = ColorizeIconFactory.class.getName();
	
	/**
	 * This is the maximum heap in kilobytes. Because sizeOf also counts in kilobytes, each cache's
	 * budget equals the whole heap limit, and the two caches are bounded independently of each
	 * other.
	 */
	private static final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
	private static final LruCache<String, Bitmap> MASKED_ICON_BITMAP_CACHE = new BitmapLruCache<String>(MAX_MEMORY);
	private static final LruCache<String, Bitmap> HSV_ICON_BITMAP_CACHE = new BitmapLruCache<String>(MAX_MEMORY);

	static class BitmapLruCache<T> extends LruCache<T, Bitmap>{

		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}
		/**
		 * Measure item size in kilobytes rather than units which is more practical
		 * for a bitmap cache
		 */
		@Override
		protected int sizeOf(T key, Bitmap bitmap) {
			// Example: a 48x48 ARGB_8888 bitmap has 192 row bytes, so its size is 192*48/1024 = 9
			// KB. Bitmaps under 1 KB round down to 0 and do not count toward the limit.
			return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
		}
	}

	public static Bitmap createIconFromColorWithMask(Context ctx, int color, int maskRes) {
		// Density and orientation are part of the key because decodeResource can pick a different
		// resource variant, and so a different bitmap, for each configuration.
		String id = ctx.getResources().getDisplayMetrics().densityDpi + "_"
					+ ctx.getResources().getConfiguration().orientation + "_"
					+ maskRes + "_" + color;
		
		if (MASKED_ICON_BITMAP_CACHE.get(id) != null) {
			if (Log.V) Log.v(TAG, "createIconFromColorWithMask() - cache hit");
			return MASKED_ICON_BITMAP_CACHE.get(id);
		}
		else {
			if (Log.D) Log.d(TAG, "createIconFromColorWithMask() - cache miss");
			
			Bitmap mask = BitmapFactory.decodeResource(ctx.getResources(), maskRes);
			if (mask == null) {
				if (Log.E) Log.e(TAG, "createIconFromColorWithMask() - Resource "+ctx.getResources().getResourceName(maskRes)+" cannot be decoded as Bitmap.");
				return null;
			}
			Bitmap newIcon = createIconFromColorWithMask(color, mask);
			MASKED_ICON_BITMAP_CACHE.put(id, newIcon);
			return newIcon;
		}
		
	}

	/**
	 * Only the mask's alpha channel is used and its RGB is ignored. Each output pixel gets the
	 * replacement color's RGB with alpha = round(maskAlpha * colorAlpha / 255). Example: mask
	 * alpha 128 with an opaque color gives 128, and mask alpha 255 with color alpha 128 also gives
	 * 128; a transparent mask pixel stays transparent.
	 */
	private static Bitmap createIconFromColorWithMask(int color, Bitmap mask) {
		if (Log.V) Log.v(TAG, "createIconFromColorWithMask()");

		Bitmap result = Bitmap.createBitmap(
				mask.getWidth(), mask.getHeight(),
				Bitmap.Config.ARGB_8888);

		for (int x = 0; x < result.getWidth(); x++) {
			for (int y = 0; y < result.getHeight(); y++) {
				int maskAlpha = Color.alpha(mask.getPixel(x, y));

				// Extract replacement color
				int alpha = Color.alpha(color);
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);

				// Replace color and extract new alpha
				result.setPixel(x, y,
						Color.argb(
								Math.round(
										(maskAlpha*alpha)/255f),
								red, green, blue));
			}
		}
		return result;
	}
	
	public static Bitmap createHsbAdjustedIcon(Context ctx, float hue, float saturation, float brightness, int iconRes) {
		String id = ctx.getResources().getDisplayMetrics().densityDpi + "_"
										+ ctx.getResources().getConfiguration().orientation + "_"
										+ iconRes + "_(" + hue + ", " + saturation + ", " + brightness + ")";
		
		if (HSV_ICON_BITMAP_CACHE.get(id) != null) {
			if (Log.V) Log.v(TAG, "createHsbAdjustedIcon() - cache hit");
			return HSV_ICON_BITMAP_CACHE.get(id);
		}
		else {
			if (Log.D) Log.d(TAG, "createHsbAdjustedIcon() - cache miss");
			
			Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), iconRes);
			if (icon == null) {
				if (Log.E) Log.e(TAG, "createHsbAdjustedIcon() - Resource "+ctx.getResources().getResourceName(iconRes)+" cannot be decoded as Bitmap.");
				return null;
			}
			Bitmap newIcon = createHsbAdjustedIcon(icon, hue, saturation, brightness);
			HSV_ICON_BITMAP_CACHE.put(id, newIcon);
			return newIcon;
		}
	}
	
	/**
	 * Each pixel is converted to HSV, its hue is shifted by the given degrees, and its saturation
	 * and brightness are multiplied by the given factors. The values are then clamped and
	 * converted back with the pixel's own alpha, so transparency is kept. One hsv array is reused
	 * for every pixel.
	 */
	private static Bitmap createHsbAdjustedIcon(Bitmap icon, float hue, float saturation, float brightness) {
		if (Log.V) Log.v(TAG, "createHsbAdjustedIcon()");

		Bitmap result = Bitmap.createBitmap(
				icon.getWidth(), icon.getHeight(),
				Bitmap.Config.ARGB_8888);

		float[] hsv = new float[3];
		for (int x = 0; x < result.getWidth(); x++) {
			for (int y = 0; y < result.getHeight(); y++) {
				int color = icon.getPixel(x, y);
				Color.colorToHSV(color, hsv);
				int alpha = Color.alpha(color);

				// Transform color
				hsv[0] += hue;
				hsv[1] *= saturation;
				hsv[2] *= brightness;
				
				// Make sure hsv is not out of valid range
				hsv[0] = ((hsv[0] % 360) + 360) % 360;
				hsv[1] = Math.min(Math.max(0, hsv[1]), 1);
				hsv[2] = Math.min(Math.max(0, hsv[2]), 1);

				// Replace color
				result.setPixel(x, y, Color.HSVToColor(alpha, hsv));
			}
		}
		return result;
	}
	
	public static Bitmap createBasicAvatarBitmapFromColor(Context context, int color) {
		if (Log.V) Log.v(TAG, "createBasicAvatarBitmapFromColor()");
		
		int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
		final Bitmap result = Bitmap.createBitmap(avatarSize, avatarSize,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		
		// The bitmap is cleared to fully transparent so that the corners outside the circle stay
		// see-through.
		canvas.drawARGB(0 /* alpha */, 0, 0, 0);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		// draw circle background for avatar in provided color
		canvas.drawCircle(avatarSize / 2.0f, avatarSize / 2.0f, avatarSize / 2.0f, paint);

		return result;
	}
	
}

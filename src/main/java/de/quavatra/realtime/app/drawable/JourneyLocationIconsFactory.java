/*
 * Produces round avatar drawables and small "pearl" drawables for journey locations, colored per
 * modality through Configuration.getColorForSubModality. Each public getter builds a key, creates
 * the drawable on a miss, stores it in a static LruCache of 100 entries (counted per entry, not by
 * size), and returns the cached instance, so callers share the same Drawable objects. Stop and
 * line-change avatars go through createAvatarDrawableWithIcon, which paints a ColorizeIconFactory
 * icon onto a circle. The modal-switch avatar draws its two-colored circle itself. Icons are
 * tinted with ColorHelper's contrast color for the background.
 */
package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;
import de.quavatra.realtime.app.util.configuration.Modalities;

public class JourneyLocationIconsFactory {
	private static final String TAG = JourneyLocationIconsFactory.class.getName();
	
	/**
	 * This cache is shared by stop, modal-switch and line-change avatars; only their different key
	 * formats keep the entries apart.
	 */
	private static final LruCache<String, Drawable> avatarDrawablesCache = new LruCache<String, Drawable>(100);
	private static final LruCache<String, Drawable> pearlDrawablesCache = new LruCache<String, Drawable>(100);
	
	public static Drawable getAvatarDrawableForStopLocation(Context context, Location location, String modality) {
		if (Log.V) Log.v(TAG, "getAvatarDrawableForLineName");
		// The key uses only the modality and the location type. Any two locations of the same type
		// and modality therefore get the drawable that was built for whichever came first.
		String key = modality + "_" + location.getType();
		if (avatarDrawablesCache.get(key) == null) {
			BitmapDrawable newDrawable = newAvatarDrawableForStopLocation(context, location, modality);
			avatarDrawablesCache.put(key, newDrawable);
		}
		return avatarDrawablesCache.get(key);
	}
	
	private static BitmapDrawable newAvatarDrawableForStopLocation(Context context, Location location, String modality) {
		if (Log.V) Log.v(TAG, "newAvatarDrawableForStopLocation()");
		
		// The icon tint is derived from this color, so the icon contrasts with the circle behind
		// it.
		int color = Configuration.getColorForSubModality(context, modality);

		Bitmap rawIcon = ColorizeIconFactory.createIconFromColorWithMask(context,
				ColorHelper.getOrnamentColorForBackgroundColor(context, color),
				LocationIconFactory.getSmallIconResourceIdForLocation(context, location, modality));

		return createAvatarDrawableWithIcon(context, color, rawIcon);
	}
	
	public static Drawable getAvatarDrawableForModalSwitchLocation(Context context, Location location, String fromModality, String toModality) {
		if (Log.V) Log.v(TAG, "getAvatarDrawableForLineName");
		// The key is the two modality names joined without a separator, followed by "_" and the
		// location type. Other getters in this same cache use "_" or a "line_" prefix.
		String key = fromModality + toModality + "_" + location.getType();
		if (avatarDrawablesCache.get(key) == null) {
			BitmapDrawable newDrawable = newAvatarDrawableForModalSwitchLocation(context, location, fromModality, toModality);
			avatarDrawablesCache.put(key, newDrawable);
		}
		return avatarDrawablesCache.get(key);
	}
	
	private static BitmapDrawable newAvatarDrawableForModalSwitchLocation(Context context, Location location, String fromModality, String toModality) {
		if (Log.V) Log.v(TAG, "newAvatarDrawableForStopLocation()");
		
		// color1 fills the whole circle and sets the icon's contrast tint; color2 covers one half
		// of it.
		int color1 = Configuration.getColorForSubModality(context, fromModality);
		int color2 = Configuration.getColorForSubModality(context, toModality);
		int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
		// for modal switches the side of the vehicle is appropriate that is distinct from the user's
		String modalityForIcon = Modalities.isIndividual(fromModality) && ! Modalities.isIndividual(toModality) ? toModality : fromModality;
		
		Bitmap rawIcon = ColorizeIconFactory.createIconFromColorWithMask(context,
				ColorHelper.getOrnamentColorForBackgroundColor(context, color1),
				LocationIconFactory.getSmallIconResourceIdForLocation(context, location, modalityForIcon));
		
		final Bitmap result = Bitmap.createBitmap(avatarSize, avatarSize,
											Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		
		canvas.drawARGB(0 /* alpha */, 0, 0, 0);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color1); // full circle as background for first color
		
		// draw circle background for avatar in provided color
		canvas.drawCircle(avatarSize / 2.0f, avatarSize / 2.0f, avatarSize / 2.0f, paint);
		paint.setColor(color2); // half circle for second color
		// Android measures angles clockwise from the 3 o'clock position, so sweeping 180 degrees
		// from 0 with useCenter true fills the lower half. The result shows color1 on top and
		// color2 on the bottom.
		canvas.drawArc(new RectF(0,0,avatarSize,avatarSize), 0.0f, 180.0f, true, paint);

		paint.setColor(Color.WHITE);
		int iconMargin = context.getResources().getDimensionPixelSize(R.dimen.icon_in_avatar_padding);
		// The icon is placed at (iconMargin, iconMargin) from the top-left corner without scaling,
		// so whether it looks centered depends on its bitmap size matching the avatar size and
		// margin.
		canvas.drawBitmap(rawIcon, iconMargin, iconMargin, paint);
		
		return new BitmapDrawable(context.getResources(), result);
	}
	
	public static Drawable getAvatarDrawableForLineOrTripChangeLocation(Context context, String modality) {
		if (Log.V) Log.v(TAG, "getAvatarDrawableForLineOrTripChangeLocation");
		// The "line_" prefix keeps these entries apart from stop keys, which have the form
		// modality_type.
		String key = "line_" + modality;
		if (avatarDrawablesCache.get(key) == null) {
			BitmapDrawable newDrawable = newAvatarDrawableForLineOrTripChangeLocation(context, modality);
			avatarDrawablesCache.put(key, newDrawable);
		}
		return avatarDrawablesCache.get(key);
	}
		
	private static BitmapDrawable newAvatarDrawableForLineOrTripChangeLocation(Context context, String modality) {
		if (Log.V) Log.v(TAG, "newAvatarDrawableForLineOrTripChangeLocation()");
		
		int color = Configuration.getColorForSubModality(context, modality);

		Bitmap rawIcon = ColorizeIconFactory.createIconFromColorWithMask(context,
				ColorHelper.getOrnamentColorForBackgroundColor(context, color),
				R.drawable.ic_small_line_change);
		
		return createAvatarDrawableWithIcon(context, color, rawIcon);
	}
		
	/**
	 * The circle comes from createBasicAvatarBitmapFromColor and is a new bitmap on each call, so
	 * drawing onto it leaves cached bitmaps untouched. rawIcon, which may come from a cache, is
	 * only read here.
	 */
	public static BitmapDrawable createAvatarDrawableWithIcon(Context context, int color, Bitmap rawIcon) {
		if (Log.V) Log.v(TAG, "createAvatarDrawableWithIcon()");
		
		Bitmap result = ColorizeIconFactory.createBasicAvatarBitmapFromColor(context, color);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		int iconMargin = context.getResources().getDimensionPixelSize(R.dimen.icon_in_avatar_padding);
		new Canvas(result).drawBitmap(rawIcon, iconMargin, iconMargin, paint);
		
		return new BitmapDrawable(context.getResources(), result);

	}	
	
	/**
	 * Entries are stored under the bare modality name. Creation goes straight to the private int
	 * builder, so no color-keyed entry is made for the same color.
	 */
	public static Drawable getPearlDrawableForStopLocation(Context context, String modality) {
		if (Log.V) Log.v(TAG, "getPearlDrawableForStopLocation");
		if (pearlDrawablesCache.get(modality) == null) {
			BitmapDrawable newDrawable = newPearlDrawableForStopLocation(context, modality);
			pearlDrawablesCache.put(modality, newDrawable);
		}
		return pearlDrawablesCache.get(modality);
	}
	
	private static BitmapDrawable newPearlDrawableForStopLocation(Context context, String modality) {
		if (Log.V) Log.v(TAG, "newPearlDrawableForStopLocation()");

		// this is just a shortcut and should be cached so that we don't detect the color for the modality each time
		int color = Configuration.getColorForSubModality(context, modality);

		return newPearlDrawableForStopLocation(context, color);

	}
	
	public static Drawable getPearlDrawableForStopLocation(Context context, int color) {
		if (Log.V) Log.v(TAG, "getPearlDrawableForStopLocation");
		if (pearlDrawablesCache.get(String.valueOf(color)) == null) {
			BitmapDrawable newDrawable = newPearlDrawableForStopLocation(context, color);
			pearlDrawablesCache.put(String.valueOf(color), newDrawable);
		}
		return pearlDrawablesCache.get(String.valueOf(color));
	}
	
	/**
	 * The bitmap is an icon_size square with a centered circle of pearl_size diameter, and the
	 * rest stays transparent. The pearl therefore takes up the same footprint as an icon_size
	 * icon.
	 */
	private static BitmapDrawable newPearlDrawableForStopLocation(Context context, int color) {
		if (Log.V) Log.v(TAG, "newPearlDrawableForStopLocation()");
		int size = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
		int pearlSize = context.getResources().getDimensionPixelSize(R.dimen.pearl_size);
		final Bitmap result = Bitmap.createBitmap(size, size,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		
		canvas.drawARGB(0 /* alpha (0=transparent to 255=opaque) */, 0, 0, 0);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		// draw small circle background for pearl in provided color
		canvas.drawCircle(size / 2.0f, size / 2.0f, pearlSize / 2.0f, paint);

		return new BitmapDrawable(context.getResources(), result);
	}

}

package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Factory for creating icon drawables of locations that can be used as avatar
 * images for a contact card.
 */
@SuppressWarnings("deprecation")
public class LocationAvatarIconFactory {
	private static final String TAG = LocationAvatarIconFactory.class.getName();

	/** The cache for already built location drawables */
	private static final LruCache<String, Drawable> avatarDrawablesCache = new LruCache<String, Drawable>(
			100);

	/** The cache for already built stop drawables, keyed by sub-modality */
	private static final LruCache<String, Drawable> stopDrawablesCache = new LruCache<String, Drawable>(
			100);

	/**
	 * Built once, on the first call of getStopAvatarDrawable(Context), from that caller's
	 * resources. It is then reused and is never evicted or rebuilt.
	 */
	private static Drawable stopDrawable;

	/**
	 * Method for getting cached drawables of contact card icons for a
	 * given location.
	 * 
	 * @param context
	 *            The current context.
	 * @param location
	 *            The location, for which the icon drawable will be a small
	 *            circle around the colorized location icon.
	 */
	public static Drawable getLocationAvatarDrawable(Context context, Location location) {
		if (Log.V) {
			Log.v(TAG, "getLocationAvatarDrawable()");
		}

		Drawable result = null;
		// Locations are cached by icon resource and description, so two locations with equal
		// descriptions but different types get separate avatars.
		int smallIconResourceId = LocationIconFactory.getSmallIconResourceIdForLocation(location);
		String cacheKey = smallIconResourceId + ":" + location.getDescription();

		// The cache holds at most 100 entries, because LruCache counts each entry as size 1 unless
		// sizeOf is overridden. An evicted avatar is simply rebuilt on the next call.
		if (null == avatarDrawablesCache.get(cacheKey)) {
			BitmapDrawable drawable = newAvatarDrawableFromResource(context, smallIconResourceId);
			avatarDrawablesCache.put(cacheKey, drawable);
		}
		result = avatarDrawablesCache.get(cacheKey);

		return result;
	}
	
	/**
	 * Method for getting cached drawables of contact card icons for a
	 * stop of the given sub-modality. For other locations the generic
	 * getLocationAvatarDrawable() should be used!
	 * 
	 * @param context
	 *            The current context.
	 * @param subModality
	 *            The specific sub-modality for colorizing the icon.
	 * @return The drawable, or null if the sub-modality is null.
	 */
	public static Drawable getStopAvatarDrawable(Context context, String subModality) {
		if (Log.V) {
			Log.v(TAG, "getStopAvatarDrawable");
		}

		Drawable result = null;
		String cacheKey = subModality;

		// The null check must come first because LruCache throws on a null key. A null
		// sub-modality therefore yields null rather than a fallback icon.
		if (null != subModality) {
			if (null == stopDrawablesCache.get(cacheKey)) {
				// The sub-modality picks both the mask and the avatar color, so each sub-modality
				// gets its own cache entry.
				int smallIconResourceId = Configuration.getSmallStopDrawableResourceForSubModality(context, subModality);
				BitmapDrawable drawable = newAvatarDrawableFromResource(context, smallIconResourceId, subModality);
				stopDrawablesCache.put(cacheKey, drawable);
			}
			result = stopDrawablesCache.get(cacheKey);
		}
		
		return result;
	}

	/**
	 * Method for getting the cached drawable of the generic contact card stop
	 * icon in the primary branding color.
	 * 
	 * @param context
	 *            The current context.
	 */
	public static Drawable getStopAvatarDrawable(Context context) {
		if (Log.V) {
			Log.v(TAG, "getStopAvatarDrawable");
		}

		// Always the bus stop mask in the branding color, independent of any modality.
		if (null == stopDrawable) {
			stopDrawable = newAvatarDrawableFromResource(context, R.drawable.ic_small_stop_bus);
		}

		return stopDrawable;
	}

	/**
	 * Utility method for creating a new avatar drawable for a given mask drawable
	 * by using the given resource id.
	 * 
	 * @param context
	 *            The current context.
	 * @param maskDrawableResourceId
	 *            The resource ID of the mask drawable that will be colorized
	 *            and used as avatar.
	 */
	private static BitmapDrawable newAvatarDrawableFromResource(Context context, int maskDrawableResourceId) {
		if (Log.V) {
			Log.v(TAG, "newAvatarDrawableFromResource()");
		}

		// This overload never consults a modality: both the background and the ornament color
		// derive from the branding color.
		int iconColor = context.getResources().getColor(R.color.primary_branding_color);
		int ornamentColor = ColorHelper.getOrnamentColorForBackgroundColor(context, iconColor);
		Bitmap maskBitmap = ColorizeIconFactory.createIconFromColorWithMask(context, ornamentColor, maskDrawableResourceId);
		Bitmap result = ColorizeIconFactory.createBasicAvatarBitmapFromColor(context, iconColor);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		int iconPadding = context.getResources().getDimensionPixelSize(R.dimen.icon_in_avatar_padding);
		Canvas canvas = new Canvas(result);
		// The mask goes onto the finished background, offset from its top-left corner by the
		// avatar padding on both axes.
		canvas.drawBitmap(maskBitmap, iconPadding, iconPadding, paint);

		return new BitmapDrawable(context.getResources(), result);
	}

	/**
	 * Utility method for creating a new avatar drawable for a given mask drawable
	 * by using the given resource id.
	 * 
	 * @param context
	 *            The current context.
	 * @param maskDrawableResourceId
	 *            The resource ID of the mask drawable that will be colorized
	 *            and used as avatar.
	 * @param subModality
	 *            The specific sub-modality for colorizing the icon.
	 */
	private static BitmapDrawable newAvatarDrawableFromResource(Context context, int maskDrawableResourceId, String subModality) {
		if (Log.V) {
			Log.v(TAG, "newAvatarDrawableFromResource()");
		}

		// -1 means that no specific color is known
		int iconColor = -1;
		if (null != subModality) {
			iconColor = Configuration.getColorForSubModality(context, subModality);
		}
		// -1 doubles as the "unknown" marker. An opaque white (0xFFFFFFFF, which equals -1 as an
		// int) is therefore also replaced by the branding color.
		if (-1 == iconColor) {
			iconColor = context.getResources().getColor(R.color.primary_branding_color);
		}
		int ornamentColor = ColorHelper.getOrnamentColorForBackgroundColor(context, iconColor);
		Bitmap maskBitmap = ColorizeIconFactory.createIconFromColorWithMask(context, ornamentColor, maskDrawableResourceId);
		Bitmap result = ColorizeIconFactory.createBasicAvatarBitmapFromColor(context, iconColor);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		int iconPadding = context.getResources().getDimensionPixelSize(R.dimen.icon_in_avatar_padding);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(maskBitmap, iconPadding, iconPadding, paint);

		return new BitmapDrawable(context.getResources(), result);
	}
}

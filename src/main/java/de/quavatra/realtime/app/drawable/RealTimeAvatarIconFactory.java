package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.StringUtils;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Factory for creating icon drawables of realtime in dependence on a given
 * (optional) modal type.
 */
public class RealTimeAvatarIconFactory {

	private static final String TAG = RealTimeAvatarIconFactory.class.getName();

	/** The cache for already built drawables. */
	private static final LruCache<String, BitmapDrawable> avatarDrawablesCache = new LruCache<String, BitmapDrawable>(
			100);

	/**
	 * Method for getting cached RealTime icons with the right colors/images in
	 * dependence on the realtime value and the specific modal type.
	 * 
	 * @param context
	 *            The current context.
	 * @param type
	 *            The modal type of the route.
	 * @param realtime
	 *            True if the journey is a real time journey or not.
	 */
	public static BitmapDrawable getRealtimeAvatarForModalType(Context context, String type, boolean realtime) {
		if (Log.V) {
			Log.v(TAG, "getRealtimeAvatarForModalType");
		}

		// Key example: type "tram" with realtime false gives "tram_false". A null type gives
		// "null_true" or "null_false". At most 100 entries are kept.
		String cacheKey = type + "_" + realtime;

		if (null == avatarDrawablesCache.get(cacheKey)) {
			BitmapDrawable drawable = newAvatarDrawableFromResource(context, realtime, type);
			avatarDrawablesCache.put(cacheKey, drawable);
		}

		return avatarDrawablesCache.get(cacheKey);
	}

	/**
	 * Utility method for creating a new realtime drawable depending on the realtime
	 * value and the given type.
	 * 
	 * @param context
	 *            The current context.
	 * @param realtime
	 *            True if the journey is a real time journey or not.
	 * @param type
	 *            The type of the journey - such as "bus".
	 * @return The correct realtime bitmap as drawable
	 */
	private static BitmapDrawable newAvatarDrawableFromResource(Context context, boolean realtime, String type) {
		if (Log.V) {
			Log.v(TAG, "newAvatarDrawableFromResource()");
		}

		// The realtime flag picks only the mask. The color comes from the type.
		int maskDrawableResourceId = realtime ? R.drawable.ic_notify_realtime : R.drawable.ic_notify_no_realtime;

		int iconColor = context.getResources().getColor(R.color.primary_branding_color);

		// If the modality type of the journey is known, a specific
		// color is used as icon base color.
		if (StringUtils.isNonVoid(type)) {
			// For a non-void type, the configured color replaces the branding color
			// unconditionally. Unlike the stop avatar, there is no -1 fallback here.
			iconColor = Configuration.getColorForSubModality(context, type);
		}

		int ornamentColor = ColorHelper.getOrnamentColorForBackgroundColor(context, iconColor);
		Bitmap maskBitmap = ColorizeIconFactory.createIconFromColorWithMask(context, ornamentColor, maskDrawableResourceId);
		Bitmap result = ColorizeIconFactory.createBasicAvatarBitmapFromColor(context, iconColor);

		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.white));

		int iconPadding = context.getResources().getDimensionPixelSize(R.dimen.icon_in_avatar_padding);
		Canvas canvas = new Canvas(result);
		// The mask goes onto the colored avatar background, offset from its top-left corner by the
		// avatar padding on both axes.
		canvas.drawBitmap(maskBitmap, iconPadding, iconPadding, paint);

		return new BitmapDrawable(context.getResources(), result);
	}
}

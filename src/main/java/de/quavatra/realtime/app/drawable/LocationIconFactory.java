package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.ura.response.data.Address;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.ura.response.data.Poi;
import de.quavatra.realtime.app.ura.response.data.Stop;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

/**
 * Factory for creating icon drawables of locations that can be used to enhance
 * additional information in text views or integrate the location in a map.
 * 
 * Furthermore the factory provides colorized location icon drawables.
 */
public class LocationIconFactory {

	private static final String TAG = LocationIconFactory.class.getName();

	/**
	 * Static method used to access the correct icon resource id in dependence
	 * on the location type for usage in text views.
	 *
	 * @param location
	 *            The location for that the icon resource shall be determined.
	 * @return The correct icon resource id for the given location type. Or 0 if
	 *         the location is null.
	 */
	public static int getTextViewIconResourceIdForLocation(Location location) {
		if (Log.V) {
			Log.v(TAG, "getTextViewIconResourceIdForLocation()");
		}

		// 0 is the "no icon" value returned for a null location, since none of the instanceof
		// checks match null.
		int resId = 0;

		// Stops and stop points share one icon. Any other non-null Location subtype falls through
		// to the generic place icon.
		if (location instanceof Stop || location instanceof StopPoint) {
			resId = R.drawable.ic_stop_text_view;
		} else if (location instanceof Poi) {
			resId = R.drawable.ic_poi_text_view;
		} else if (location instanceof Address) {
			resId = R.drawable.ic_address_text_view;
		} else if (location != null) {
			resId = R.drawable.ic_place_text_view;
		}

		return resId;
	}

	/**
	 * Static method used to access the correct small icon resource id in
	 * dependence on the location type for usage in avatars.
	 *
	 * @param location
	 *            The location for that the small icon resource shall be
	 *            determined.
	 * @return The correct small icon resource id for the given location type.
	 */
	public static int getSmallIconResourceIdForLocation(Location location) {
		if (Log.V) {
			Log.v(TAG, "getSmallIconResourceIdForLocation()");
		}

		// The walking icon is the default for null and for any type not listed below.
		int resId = R.drawable.ic_small_stop_walk;

		if (location instanceof Stop || location instanceof StopPoint) {
			// Same grouping as the text view icons: Stop and StopPoint both map to the bus stop
			// mask.
			resId = R.drawable.ic_small_stop_bus;
		} else if (location instanceof Address) {
			resId = R.drawable.ic_small_address;
		} else if (location instanceof Poi) {
			resId = R.drawable.ic_small_poi;
		}

		return resId;
	}

	/**
	 * Static method used to access the correct small icon resource id in
	 * dependence on the location type for usage in avatars. In case of
	 * (!) stop points (!) a modality parameter may be also be given for
	 * getting a colorized stop icon.
	 *
	 * @param context
	 *            The current context.
	 * @param location
	 *            The location for that the small icon resource shall be
	 *            determined.
	 * @param modality
	 *            The optional modality of the stop. This parameter is
	 *            only needed in case of a stop point location.
	 * @return The correct small icon resource id for the given location type,
	 *         probably with colorization in dependence on the given modality.
	 */
	public static int getSmallIconResourceIdForLocation(Context context, Location location, String modality) {
		if (Log.V) {
			Log.v(TAG, "getSmallIconResourceIdForLocation()");
		}

		// Same default as the one-argument overload, for null and unlisted types.
		int resId = R.drawable.ic_small_stop_walk;

		if (location instanceof Stop || location instanceof StopPoint) {
			// Only stops are colorized by modality. The modality argument is ignored for every
			// other type.
			resId = Configuration.getSmallStopDrawableResourceForSubModality(context, modality);
		} else if (location instanceof Address) {
			resId = R.drawable.ic_small_address;
		} else if (location instanceof Poi) {
			resId = R.drawable.ic_small_poi;
		}

		return resId;
	}

	/**
	 * Method for getting an icon drawable that can be set as a left side icon
	 * of a text view.
	 *
	 * @param context
	 *            The current context. Should be in similar to an activity or
	 *            fragment.
	 * @param location
	 *            The location, for which the icon drawable shall be returned.
	 *            Can be null, if the location is unknown. In this case the
	 *            method returns null, too.
	 * @return The icon drawable for the location - or null if the location is
	 *         null as well or if the given context is null (or has another
	 *         problem resulting in a resource not found exception).
	 */
	public static Drawable getIconDrawableForLocation(Location location, Context context) {
		if (Log.V) {
			Log.v(TAG, "getIconDrawableForLocation()");
		}

		Drawable drawable = null;

		// A null location skips the lookup, so resource id 0 is never passed to getDrawable.
		if (location != null) {
			int iconResourceId = LocationIconFactory.getTextViewIconResourceIdForLocation(location);

			try {
				// A null context surfaces here as a NullPointerException and a bad id as a
				// NotFoundException. Both are logged, and the method returns null instead of
				// throwing.
				drawable = context.getResources().getDrawable(iconResourceId);
			} catch (Resources.NotFoundException e) {
				if (Log.E) {
					Log.e(TAG, "getIconDrawableForLocation()", e);
				}
			} catch (NullPointerException e) {
				if (Log.E) {
					Log.e(TAG, "getIconDrawableForLocation() - given context was null", e);
				}
			}
		}

		return drawable;
	}
}

package de.quavatra.realtime.app.util;

import android.content.Context;
import android.graphics.Typeface;

/** Provide typefaces for the Roboto*.ttf fonts. */
public class Roboto {
    private static final String TAG = Roboto.class.getName();

    /**
     * Each style is inserted between "Roboto" and ".ttf". BOLD gives "Roboto-Bold.ttf", and
     * CONDENSED_BOLD gives "RobotoCondensed-Bold.ttf" with no dash after "Roboto".
     */
    public static final String BLACK = "-Black";
    public static final String BLACK_ITALIC = "-BlackItalic";
    public static final String BOLD = "-Bold";
    public static final String BOLD_ITALIC = "-BoldItalic";
    public static final String ITALIC = "-Italic";
    public static final String LIGHT = "-Light";
    public static final String LIGHT_ITALIC = "-LightItalic";
    public static final String MEDIUM = "-Medium";
    public static final String MEDIUM_ITALIC = "-MediumItalic";
    public static final String REGULAR = "-Regular";
    public static final String THIN = "-Thin";
    public static final String THIN_ITALIC = "-ThinItalic";
    public static final String CONDENSED_BOLD = "Condensed-Bold";
    public static final String CONDENSED_BOLD_ITALIC = "Condensed-BoldItalic";
    public static final String CONDENSED_ITALIC = "Condensed-Italic";
    public static final String CONDENSED_LIGHT = "Condensed-Light";
    public static final String CONDENSED_LIGHT_ITALIC = "Condensed-LightItalic";
    public static final String CONDENSED_REGULAR = "Condensed-Regular";

    /**
     * Create a custom typeface.
     *
     * <p/>
     * Pursues the pattern of the regular <code>Typeface.create(String, int)</code>, but adds the Roboto fonts.
     *
     * @param context
     *         the context is needed to access to the assets.
     * @param style
     *         the style to load.
     * @return the new typeface, or {@code null} if it cannot be created.
     */
    public static Typeface create(final Context context, final String style) {
        // A missing or unreadable font is logged rather than thrown, so callers must handle null.
        // Each call loads a new typeface, with no caching here.
        Typeface typeface = null;
        try {
            // The font file must sit at the root of the app's assets.
            typeface = Typeface.createFromAsset(context.getAssets(), "Roboto" + style + ".ttf");
        } catch (final Exception exception) {
            if (Log.E) {
                Log.e(TAG, "create() - Cannot instantiate typeface with style \"" + style + "\".", exception);
            }
        }
        return typeface;
    }

}

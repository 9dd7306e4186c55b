package de.quavatra.realtime.app.util;

/**
 * Helper methods for strings.
 */
public final class StringUtils {

    /**
     * private constructor to prevent creation of utility class.
     */
    private StringUtils() {
        // do nothing
    }

    /**
     * Checks whether a string has content.
     *
     * @param s the string to check
     * @return true if the string is neither null nor empty
     */
    public static boolean isNonVoid(String s) {
        return s != null && !s.isEmpty();
    }
}

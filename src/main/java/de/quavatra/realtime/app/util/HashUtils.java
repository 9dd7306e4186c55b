package de.quavatra.realtime.app.util;

/**
 * Helper class for implementation of {@link Object#hashCode()}.
 * 
 */
public final class HashUtils {
	/**
	 * the initial hash code.
	 */
    public static final int INITIAL_HASH_CODE = 17;
    /**
     * Start from INITIAL_HASH_CODE and chain one call per field; int overflow simply wraps.
     * Example: calcHashCode(17, true) = 31 * 17 + 1 = 528.
     */
    private static final int PRIME = 31;

    /**
     * private constructor to prevent creation of utility class.
     */
    private HashUtils() {
        // do nothing
    }

    /**
     * Calculates the hash code for a given boolean.
     * @param hashCode the current hash code
     * @param value the boolean value to calculate
     * @return the new hash code
     */
    public static final int calcHashCode(final int hashCode, final boolean value) {
        return PRIME * hashCode + (value ? 1 : 0);
    }

    /**
     * Calculates the hash code for a given int.
     * @param hashCode the current hash code
     * @param value the int value to calculate
     * @return the new hash code
     */
    public static final int calcHashCode(final int hashCode, final int value) {
        return PRIME * hashCode + value;
    }

    /**
     * Calculates the hash code for a given long.
     * @param hashCode the current hash code
     * @param value the long value to calculate
     * @return the new hash code
     */
    public static final int calcHashCode(final int hashCode, final long value) {
        // Folds the high 32 bits into the low ones before the cast. For example, 1L << 32
        // contributes 1 instead of 0.
        return PRIME * hashCode + (int) (value ^ (value >>> 32));
    }

    /**
     * Calculates the hash code for a given float.
     * @param hashCode the current hash code
     * @param value the float value to calculate
     * @return the new hash code
     */
    public static final int calcHashCode(final int hashCode, final float value) {
        // Hashes the bit pattern, so 0.0f and -0.0f give different codes.
        return calcHashCode(hashCode, Float.floatToIntBits(value));
    }

    /**
     * Calculates the hash code for a given double.
     * @param hashCode the current hash code
     * @param value the double value to calculate
     * @return the new hash code
     */
    public static final int calcHashCode(final int hashCode, final double value) {
        // Goes through the long overload, so both halves of the double's bits count.
        return calcHashCode(hashCode, Double.doubleToLongBits(value));
    }

    /**
     * Calculates the hash code for a given object.
     * @param hashCode the current hash code
     * @param value the object to calculate
     * @return the new hash code
     */
    public static final int calcHashCode(final int hashCode, final Object value) {
        // A null value returns 0 whatever hash code was passed in. It does not fold a constant
        // into the running value.
        return (value == null) ? 0 : PRIME * hashCode + value.hashCode();
    }
}

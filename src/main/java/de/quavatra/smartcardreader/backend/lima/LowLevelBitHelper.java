package de.quavatra.smartcardreader.backend.lima;

/**
 * 
 * Helperfunctions for the low level interpreters to complete combined bit operations.
 *
 */
public class LowLevelBitHelper {
	
	/**
	 * Convert unsigned values to signed values, when the value has the sign bit set.
	 * 
	 * @param value - the unsigned value to convert
	 * @param bitSize - the bitsize of the value
	 * @return the signed (long) value
	 */
	public long
	unsignedToSigned(final long value, final int bitSize) {
		/**
		 * Check if the sign bit of the value is set and set all bits from bitSize to 63 to one.
		 * Otherwise, just return the value.
		 */
		return (Long.MIN_VALUE >> (64-bitSize) & value) != 0	?
				value | (-1L << bitSize)						:
				value;
	}
	
	/**
	 * Reverses the byte order of the lowest bitSize bits of a long and zeroes all higher bits.
	 * Returns 0 when bitSize is not a multiple of 8.
	 * 
	 * @param value - value to reverse
	 * @param bitSize - lowest bit size to be used for reversal
	 * @return byte reversed long value
	 */
	public long
	reverseByteOrder(final long value, final int bitSize) {
		// Each byte is masked before shifting, so bits above bitSize never reach the result.
		long result = 0;
		// A bitSize not divisible by 8 skips the loop and returns 0; bitSize 0 also gives 0.
		if (bitSize % 8 == 0) {
			// Byte i from the bottom moves to slot bitSize/8 - i - 1, e.g. 0x123456 with bitSize
			// 16 gives 0x5634.
			for (int i = 0; i < bitSize/8; i++)
				result |= ((value >> (8*i)) & 0x00000000000000FF) << 8*(bitSize/8 - i - 1);
		}
		return result;
	}
}

package de.quavatra.realtime.app.third_party;

import java.util.Comparator;

/**
 * Compares strings in natural order: runs of digits are compared by their numeric value, all
 * other runs character by character. So "2" comes before "10" and "N5" before "N12".
 */
public class AlphanumComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            String chunk1 = nextChunk(s1, i1);
            String chunk2 = nextChunk(s2, i2);
            i1 += chunk1.length();
            i2 += chunk2.length();

            int result;
            if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                result = compareNumbers(chunk1, chunk2);
            } else {
                result = chunk1.compareTo(chunk2);
            }
            if (result != 0) {
                return result;
            }
        }
        // All chunks so far are equal: the string with chunks left comes last.
        return (s1.length() - i1) - (s2.length() - i2);
    }

    /**
     * Returns the run of digits or of non-digits that starts at index.
     */
    private static String nextChunk(String s, int index) {
        boolean isDigit = Character.isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == isDigit) {
            end++;
        }
        return s.substring(index, end);
    }

    /**
     * Compares two runs of digits by value, without limit on their length. Leading zeros do not
     * count for the value; of two equal values the one with fewer leading zeros comes first.
     */
    private static int compareNumbers(String digits1, String digits2) {
        String value1 = stripLeadingZeros(digits1);
        String value2 = stripLeadingZeros(digits2);
        if (value1.length() != value2.length()) {
            return value1.length() - value2.length();
        }
        int result = value1.compareTo(value2);
        return result != 0 ? result : digits1.length() - digits2.length();
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }
}

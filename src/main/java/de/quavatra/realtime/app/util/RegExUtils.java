package de.quavatra.realtime.app.util;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Support methods for regular expression handling
 */
public class RegExUtils {

    /**
     * Finds all matches of a regex expression, including overlapping ones. The regex is wrapped into a lookahead with
     * a capturing group, so that every position of the text where the regex matches yields one match.
     *
     * @param text A text to be searched for matching.
     * @param regex The regex expression.
     * @return A list of matches.
     */
    public static List<String> getAllMatches(final String text, final String regex) {
        final List<String> matches = new LinkedList<String>();
        // The lookahead matches at zero width, so the matcher moves on one character at a time and
        // matches may overlap. For example, "aa" in "aaa" gives ["aa", "aa"]. A regex that can
        // match empty text adds an empty string at every position.
        final Matcher matcher = Pattern.compile("(?=(" + regex + "))")
                                       .matcher(text);
        while (matcher.find()) {
            if (matcher.groupCount() > 0) {
                // Group 1 is the outer wrapper group, so it holds the whole match even when the
                // regex has groups of its own.
                matches.add(matcher.group(1));
            }
        }
        return matches;
    }
}

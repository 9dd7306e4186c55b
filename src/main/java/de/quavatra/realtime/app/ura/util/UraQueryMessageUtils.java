/*
 * Builds comma-separated URA query values and URL-encodes them as UTF-8. String items get commas
 * escaped first; other items are appended through their string form.
 */
package de.quavatra.realtime.app.ura.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UraQueryMessageUtils {

	private static final String ENCODING = "UTF-8";

	public static <T> String messageListFromArray(List<T> list)
			throws UnsupportedEncodingException {
		String message = new String();

		// Trace for ["a,b", 5]: "a,b" becomes "a\cb" and then "a%5Ccb". The 5 is appended
		// unchanged, and cutting the last comma gives "a%5Ccb,5". An empty list gives "".
		for (T item : list) {
			if (item instanceof String) {
				String encodedItemAsString = URLEncoder.encode(
						((String) item).replace(",", "\\c"), ENCODING);
				message += encodedItemAsString;
			} else {
				message += item;
			}
			message += ",";
		}
		// Cutting the last "," only if at least one element was added
		if (list.size() > 0) {
			message = message.substring(0, message.length() - 1);
		}
		return message;
	}

	/**
	 * Encodes the whole message without the comma escaping used for list items.
	 */
	public static String encodeMessage(String message)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(message, ENCODING);
	}

}

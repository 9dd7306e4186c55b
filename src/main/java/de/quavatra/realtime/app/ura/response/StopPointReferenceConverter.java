package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.StopPointRef;

/**
 * Turns a reference to a stop point, as the URA 3 server may send it in place of a full stop
 * point, into a {@link StopPoint}.
 */
public interface StopPointReferenceConverter {

	/**
	 * @param stopPointRef The reference from the response.
	 * @return The stop point to use in its place, or null to keep the reference.
	 */
	StopPoint convert(StopPointRef stopPointRef);
}

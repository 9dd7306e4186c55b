package de.quavatra.realtime.app.ura;

import de.quavatra.realtime.app.ura.response.UraResponse;

/**
 * Receives the results of the queries a {@link UraClient} performs.
 */
public interface IUraClientListener {

	/**
	 * The query or its response failed.
	 * @param exception The exception that was encountered.
	 */
	void onFailWithException(Exception exception);

	/**
	 * One record of the response was parsed.
	 * @param response The parsed record.
	 */
	void onReceiveUraResponse(UraResponse response);

	/**
	 * The response is complete and every record was handed on.
	 */
	void onFinishProcessingUraQuery();
}

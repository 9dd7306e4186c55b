package de.quavatra.realtime.app.ura;

import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;

/**
 * Receives the results of the queries a {@link Ura3Client} performs.
 */
public interface IUra3ClientListener {

	/**
	 * The response was parsed.
	 * @param responseEntity The parsed response.
	 */
	void onReceiveUraResponse(UraResponseEntity responseEntity);

	/**
	 * The query or its response failed. The query ends here.
	 * @param exception The exception that was encountered.
	 */
	void onFailWithException(Exception exception);

	/**
	 * The response is complete and was handed on.
	 */
	void onFinishProcessingUraQuery();
}

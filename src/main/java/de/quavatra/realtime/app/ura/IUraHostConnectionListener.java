package de.quavatra.realtime.app.ura;

/**
 * Receives the events of one {@link AbstractUraHostConnection}: the status of the response, the
 * data of its body in any number of chunks, the end of the body, or a failure of the request.
 */
public interface IUraHostConnectionListener {

	/**
	 * The request failed, for example because the host is unreachable or the connection broke.
	 * @param exception The exception that was encountered.
	 */
	void onFailWithException(Exception exception);

	/**
	 * A response with the given HTTP status code was received.
	 * @param statusCode The status code of the response.
	 */
	void onReceiveResponse(int statusCode);

	/**
	 * Some data of the response body was received. Called any number of times, each chunk once,
	 * in the order the chunks arrived.
	 * @param data The bytes of this chunk.
	 */
	void onReceiveData(byte[] data);

	/**
	 * The response body is complete and no more data comes from this connection.
	 */
	void onFinishLoading();
}

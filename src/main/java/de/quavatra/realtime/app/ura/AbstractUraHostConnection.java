package de.quavatra.realtime.app.ura;

/**
 * A connection to the URA host. It sends one request at a time and reports what comes back to
 * its {@link IUraHostConnectionListener}.
 */
public abstract class AbstractUraHostConnection {

	/**
	 * The listener that receives the events of this connection.
	 */
	protected IUraHostConnectionListener listener = null;

	/**
	 * The lifetime of a request in milliseconds, applied to the requests sent afterwards.
	 */
	protected int timeOutInMillis = 20000;

	/**
	 * Sets the listener that receives the events of this connection.
	 * @param listener The listener to set.
	 */
	public void setListener(IUraHostConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the timeout for the requests sent afterwards.
	 * @param timeOutInMillis The timeout in milliseconds.
	 */
	public void setTimeOutInMillis(int timeOutInMillis) {
		this.timeOutInMillis = timeOutInMillis;
	}

	/**
	 * Sends a GET request for the given URL without waiting for the response.
	 * @param fullUrl The complete URL, including the request parameters.
	 */
	public abstract void sendRequest(String fullUrl);

	/**
	 * Cancels the request in progress. Nothing more of it reaches the listener.
	 */
	public abstract void cancel();
}

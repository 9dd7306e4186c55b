package de.quavatra.realtime.app.ura;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.DataAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;

import de.quavatra.realtime.app.util.Log;

/**
 * A connection to the URA host over HTTP, built on the asynchronous HTTP client of
 * android-async-http. The request runs on the client's thread pool; every event is handed to the
 * listener on one looper: the looper of the thread that created this connection, or the one
 * given to the constructor.
 */
public class LoopjUraHostHttpConnection extends AbstractUraHostConnection {
	/**
	 * The tag that identifies this class in the log files.
	 */
	private static final String TAG = "LoopjUraHostHttpConnection";

	/**
	 * The HTTP client that sends the requests of this connection.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Hands the events of the requests to the listener's looper.
	 */
	private final Handler callbackHandler;

	/**
	 * The response handler of the request in progress. Events of any other handler belong to a
	 * request that was canceled or replaced and are dropped.
	 */
	private volatile UraResponseHandler currentResponseHandler = null;

	/**
	 * The handle of the request in progress, used to cancel it.
	 */
	private RequestHandle requestHandle = null;

	/**
	 * Creates a connection that reports to the looper of the calling thread, which therefore
	 * needs a Looper.
	 */
	public LoopjUraHostHttpConnection() {
		this(Looper.myLooper());
	}

	/**
	 * Creates a connection that reports on the given looper.
	 * @param callbackLooper The looper on which the listener is called.
	 */
	public LoopjUraHostHttpConnection(Looper callbackLooper) {
		callbackHandler = new Handler(callbackLooper);
		// One attempt per request: the app clients count and repeat failed attempts themselves
		// (maxNumberOfConnectionAttempts), so the HTTP client must not retry on its own.
		client.setMaxRetriesAndTimeout(0, 0);
	}

	@Override
	public void sendRequest(String fullUrl) {
		if (Log.I)
			Log.i(TAG, "sendRequest(): " + fullUrl);
		// The timeout covers both connecting and waiting for data.
		client.setTimeout(timeOutInMillis);
		final UraResponseHandler responseHandler = new UraResponseHandler();
		currentResponseHandler = responseHandler;
		requestHandle = client.get(fullUrl, responseHandler);
	}

	@Override
	public void cancel() {
		if (Log.I)
			Log.i(TAG, "cancel()");
		currentResponseHandler = null;
		if (requestHandle != null) {
			requestHandle.cancel(true);
			requestHandle = null;
		}
	}

	/**
	 * Receives the events of one request on the client's pool thread and posts them to the
	 * listener's looper, as long as the request is still the current one.
	 */
	private class UraResponseHandler extends DataAsyncHttpResponseHandler {

		/**
		 * The status code of the response, known before its body is read.
		 */
		private int statusCode = 0;

		UraResponseHandler() {
			super();
			// The events are handled on the pool thread and posted to callbackHandler from there.
			setUsePoolThread(true);
		}

		/**
		 * Posts the event unless this request was canceled or replaced in the meantime. The
		 * check runs again on the looper, right before the listener is called.
		 */
		private void post(final Runnable event) {
			if (currentResponseHandler != this)
				return;
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					if (currentResponseHandler == UraResponseHandler.this && listener != null) {
						event.run();
					}
				}
			});
		}

		@Override
		public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
			statusCode = response.getStatusLine().getStatusCode();
		}

		/**
		 * Each chunk of the body as it is read. onSuccess gets the whole body once more, which is
		 * not passed on. The body of an HTTP error is not URA data and is not passed on either.
		 */
		@Override
		public void onProgressData(final byte[] responseBody) {
			if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES)
				return;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onReceiveData(responseBody);
				}
			});
		}

		@Override
		public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onReceiveResponse(statusCode);
					// The listener may have canceled the request on the status code.
					if (currentResponseHandler == UraResponseHandler.this) {
						currentResponseHandler = null;
						listener.onFinishLoading();
					}
				}
			});
		}

		/**
		 * Called for network errors (status code 0) and for HTTP status codes of 300 and above
		 * (the throwable then is an HttpResponseException). The clients read 416 and 502 as a
		 * reply without data: those go to onReceiveResponse, where the client turns them into a
		 * UraException of the HTTP status domain. Every other failure goes to onFailWithException
		 * as it is, so that the clients can tell 302, 400 and 404 apart by the
		 * HttpResponseException.
		 */
		@Override
		public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error) {
			if (Log.W)
				Log.w(TAG, "onFailure(): status code " + statusCode, error);
			post(new Runnable() {
				@Override
				public void run() {
					if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE
							|| statusCode == HttpStatus.SC_BAD_GATEWAY) {
						listener.onReceiveResponse(statusCode);
						if (currentResponseHandler == UraResponseHandler.this) {
							currentResponseHandler = null;
							listener.onFinishLoading();
						}
					} else {
						currentResponseHandler = null;
						listener.onFailWithException(error instanceof Exception ? (Exception) error : new Exception(error));
					}
				}
			});
		}
	}
}

package de.quavatra.realtime.app.ura;

import android.os.AsyncTask;
import android.os.Looper;

import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.query.Ura3Query;
import de.quavatra.realtime.app.ura.query.Ura3QueryRequestMessageParser;
import de.quavatra.realtime.app.ura.response.StopPointReferenceConverter;
import de.quavatra.realtime.app.ura.response.Ura3GsonResponseParser;
import de.quavatra.realtime.app.ura.response.data.StopPoint;
import de.quavatra.realtime.app.ura.response.data.StopPointRef;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;
import de.quavatra.realtime.app.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Controls access to URA 3, the JSON protocol of the URA server. Call
 * {@link #queryAsync(Ura3Query)} with the query to send. The request text comes from
 * {@link Ura3QueryRequestMessageParser}, the reply (one JSON object) is read by
 * {@link Ura3GsonResponseParser}. The listener is always called on the main looper, so a caller
 * may wait for the result on its own thread.
 */
public class Ura3Client implements IUraHostConnectionListener {
	/**
	 * The tag that identifies this class in the log files.
	 */
	private static final String TAG = "Ura3Client";

	/**
	 * Turns the stop point references of a response into stop points (read by the gson location
	 * adapter). Shared by all instances. The default keeps the id and the coordinates of the
	 * reference.
	 */
	public static StopPointReferenceConverter stopPointReferenceConverter = new DefaultStopPointReferenceConverter();

	/**
	 * True: the response is parsed on the main thread as soon as it is complete. False: it is
	 * parsed in a background task, and the result reaches the listener on the main thread as well.
	 */
	public boolean isDirectParsingEnabled = true;

	/**
	 * The connection used for sending the request to URA and receiving URA's response.
	 */
	private final AbstractUraHostConnection host;

	/**
	 * The base URL of the URA server to query.
	 */
	private final String endpoint;

	/**
	 * The listener that is informed about the response, the end of a query and failures.
	 */
	private IUra3ClientListener listener = null;

	/**
	 * The lifetime of a request in milliseconds. The default is 20 seconds.
	 */
	private int timeOutInMillis = 20000;

	/**
	 * The major and minor version of the protocol, -1 if not set. URA 3 requests name their
	 * endpoint in the request text, so the versions only appear in the log.
	 */
	private int majorVersion = -1;
	private int minorVersion = -1;

	/**
	 * The currently active query, or null if none is running.
	 */
	private Ura3Query currentQuery = null;

	/**
	 * The status code of the current response, 0 until it is known.
	 */
	private int statusCode = 0;

	/**
	 * The body of the current response, collected until it is complete.
	 */
	private final ByteArrayOutputStream receivedData = new ByteArrayOutputStream(1024 * 2);

	/**
	 * The running background parse, if any.
	 */
	private ParseTask parseTask = null;

	/**
	 * The last request sent (endpoint name and parameters).
	 */
	private String lastRequest = "";

	/**
	 * The last response received.
	 */
	private String lastResponse = "";

	/**
	 * Creates a new instance that reaches the URA server over HTTP. The instance may be reused
	 * once a query is finished.
	 * @param endpoint The base URL of the URA server to query.
	 */
	public Ura3Client(String endpoint) {
		this.endpoint = endpoint;
		// The events arrive on the main looper, not on the calling thread: callers such as
		// Ura3AppClient.startOneTimeQueryWithResults block their own thread until the result is in.
		this.host = new LoopjUraHostHttpConnection(Looper.getMainLooper());
		this.host.setListener(this);
	}

	/**
	 * Queries URA with the given query, without waiting for the response. A query that is still
	 * in progress is canceled.
	 * @param query The query to send.
	 * @return false if no request could be created from the query, true otherwise.
	 */
	public boolean queryAsync(Ura3Query query) {
		if (currentQuery != null) {
			// cancel ongoing queries
			cancelAsyncQuery();
		}

		String requestMessage;
		try {
			requestMessage = Ura3QueryRequestMessageParser.createRequestMessage(query);
		} catch (UnsupportedEncodingException e) {
			if (Log.E)
				Log.e(TAG, "queryAsync(): Can't create a request string.", e);
			return false;
		}
		if (requestMessage == null) {
			if (Log.E)
				Log.e(TAG, "queryAsync(): Can't create a request string for " + query);
			return false;
		}

		currentQuery = query;
		lastRequest = requestMessage;
		if (Log.I)
			Log.i(TAG, "queryAsync(): Started query (version " + majorVersion + "." + minorVersion + ") with: " + lastRequest);

		statusCode = 0;
		receivedData.reset();
		lastResponse = "";

		host.setTimeOutInMillis(timeOutInMillis);
		host.sendRequest(endpoint + '/' + lastRequest);
		return true;
	}

	/**
	 * Cancels the query in progress. Nothing more of it reaches the listener.
	 */
	public void cancelAsyncQuery() {
		host.cancel();
		if (parseTask != null) {
			parseTask.cancel(false);
			parseTask = null;
		}
		currentQuery = null;
	}

	/**
	 * Gives the last received response as a string.
	 * @return The body of the last response.
	 */
	public String lastResponseToString() {
		return lastResponse;
	}

	@Override
	public void onFailWithException(Exception exception) {
		currentQuery = null;
		if (listener != null) {
			listener.onFailWithException(exception);
		}
	}

	/**
	 * A status code other than 200 is reported as an HTTP exception and ends the query.
	 */
	@Override
	public void onReceiveResponse(int statusCode) {
		if (Log.I)
			Log.i(TAG, "onReceiveResponse(): " + statusCode);
		this.statusCode = statusCode;
		if (statusCode != UraClient.HTTP_OK) {
			onFailWithException(UraException.newHttpException("URA Server reported status code " + statusCode, statusCode));
		}
	}

	@Override
	public void onReceiveData(byte[] data) {
		receivedData.write(data, 0, data.length);
	}

	@Override
	public void onFinishLoading() {
		if (statusCode != UraClient.HTTP_OK) {
			// already reported in onReceiveResponse
			return;
		}
		String data;
		try {
			data = receivedData.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			data = "";
			if (Log.E)
				Log.e(TAG, "The Android device does not support UTF-8 encoding for text strings.", e);
		}
		lastResponse = data;

		if (isDirectParsingEnabled) {
			ParseResult result = parse(data);
			onFinishedParsing(result);
		} else {
			parseTask = new ParseTask();
			parseTask.execute(data);
		}
	}

	/**
	 * Parses a complete response. Any failure to read it becomes a UraException of the invalid
	 * response domain: the parser itself only converts gson's syntax errors, while the gson
	 * adapters also throw other runtime exceptions for data they cannot read (a missing or an
	 * unknown "type", a coordinate that is no array, ...).
	 */
	private static ParseResult parse(String data) {
		ParseResult result = new ParseResult();
		try {
			result.entity = new Ura3GsonResponseParser().parseData(data);
		} catch (UraException e) {
			result.exception = e;
		} catch (RuntimeException e) {
			if (Log.E)
				Log.e(TAG, "parse() - The response cannot be read: " + data, e);
			result.exception = UraException.newResponseException("The server response cannot be parsed.\nJSON string was:\n" + data, UraException.INVALID_RESPONSE_JSON_DATA_UNREADABLE, data);
		}
		return result;
	}

	/**
	 * Hands the result of the parse to the listener: the failure, or the entity (if the response
	 * held one of the known types) followed by the end of the query.
	 */
	private void onFinishedParsing(ParseResult result) {
		parseTask = null;
		currentQuery = null;
		if (listener == null) {
			return;
		}
		if (result.exception != null) {
			listener.onFailWithException(result.exception);
			return;
		}
		if (result.entity != null) {
			listener.onReceiveUraResponse(result.entity);
		}
		listener.onFinishProcessingUraQuery();
	}

	/**
	 * Gives the listener that is informed when queries and responses take place.
	 * @return The listener, null if nothing was set up.
	 */
	public IUra3ClientListener getListener() {
		return listener;
	}

	/**
	 * Sets the listener that is informed for all queries and responses that take place.
	 * @param listener The listener to set.
	 */
	public void setListener(IUra3ClientListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the timeout for a request, applied to the queries started afterwards.
	 * @param timeOutInMillis the timeout to set, in milliseconds.
	 */
	public void setTimeOutInMillis(int timeOutInMillis) {
		this.timeOutInMillis = timeOutInMillis;
	}

	/**
	 * Set the major and minor version of the URA protocol to use with this instance.
	 * @param majorVersion the major version, -1 if not set
	 * @param minorVersion the minor version, -1 if not set
	 */
	public void setProtocolVersion(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * The outcome of one parse: an entity (null for an unknown type) or an exception.
	 */
	private static class ParseResult {
		UraResponseEntity entity;
		UraException exception;
	}

	/**
	 * Parses the response in the background and hands the result over on the main thread.
	 */
	private class ParseTask extends AsyncTask<String, Void, ParseResult> {

		@Override
		protected ParseResult doInBackground(String... strings) {
			return parse(strings[0]);
		}

		/**
		 * Not called if the task was canceled.
		 */
		@Override
		protected void onPostExecute(ParseResult result) {
			onFinishedParsing(result);
		}
	}

	/**
	 * Replaces a reference by a stop point with the reference's id and coordinates.
	 */
	private static class DefaultStopPointReferenceConverter implements StopPointReferenceConverter {

		@Override
		public StopPoint convert(StopPointRef stopPointRef) {
			StopPoint stopPoint = new StopPoint();
			stopPoint.setStopPointId(stopPointRef.getStopPointId());
			stopPoint.setLatitude(stopPointRef.getLatitude());
			stopPoint.setLongitude(stopPointRef.getLongitude());
			return stopPoint;
		}
	}
}

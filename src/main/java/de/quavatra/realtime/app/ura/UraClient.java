package de.quavatra.realtime.app.ura;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.quavatra.realtime.app.ura.exception.UraException;
import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.query.UraQueryRequestMessageParser;
import de.quavatra.realtime.app.ura.response.UraJsonResponseParser;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Controls access to URA. Call
 * {@link #queryAsync(de.quavatra.realtime.app.ura.query.UraQuery)} with the
 * {@link de.quavatra.realtime.app.ura.query.UraQuery} instance you want to send to
 * URA.
 */
public class UraClient implements IUraHostConnectionListener {
	/**
	 * The tag that identifies this class in the log files.
	 */
	private static final String TAG = "UraClient";
	
	/**
	 * The requested status code in case everything went fine.
	 */
	public static final int HTTP_OK = 200;
	
	/**
	 * The connection used for sending the request to URA and receiving URA's
	 * responses.
	 */
	private AbstractUraHostConnection host;

	/**
	 * The base URL of the URA server to query.
	 * For the protocol version, please refer to
	 * {@link #majorVersion} and {@link #minorVersion}.
	 */
	private final String endpoint;
	
	/**
	 * The listener that is informed when responses are received and when
	 * a query is finished or has failed. Null if nothing should be notified.
	 */
	private IUraClientListener listener = null;
	
	/**
	 * The lifetime of a request. If the URA server is unreachable, this specifies when
	 * the client shall give up. Measured in milliseconds. The default is 20 seconds.
	 */
	private int timeOutInMillis = 20000;
	
	/**
	 * The currently active query, or null if the URA client is ready to send
	 * another query.
	 */
	private UraQuery currentQuery = null;

	/**
	 * The major version of the URA protocol to use together with
	 * {@link #endpoint the base URL}. -1 if not set.
	 */
	private int majorVersion = -1;

	/**
	 * The minor version of the URA protocol to use together with
	 * {@link #endpoint the base URL}. -1 if not set.
	 */
	private int minorVersion = -1;
	
	/**
	 * The pattern used by the parse task to recognize the individual
	 * JSON arrays sent from URA. The capture groups reflect the various JSON
	 * data types we expect in JSON arrays.  
	 */
	private final static Pattern recordPattern = Pattern.compile("\\[\\d(,null|,\".*\"|,\\-?\\d*\\.?\\d*|,true|,false)*]", Pattern.UNICODE_CASE);
	
	/**
	 * The buffer for unparsed data (UTF-8 bytes) sent from URA over the current
	 * network connection.
	 */
	private final ByteArrayBuffer unparsedDataBuffer;
	
	/**
	 * The {@link UraJsonResponseParser} that turns each received JSON array into a {@link UraResponse}.
	 * Will be instantiated when a new URA query is executed and be left constant until the
	 * corresponding URA response cycle is over.
	 */
	private UraJsonResponseParser parser = null;
	
	/**
	 * The handler of the thread this instance was created on. The results of a parse task are
	 * handed back via this handler in order to run in that thread.
	 **/
	private final Handler myThreadHandler;
	
	/**
	 * True, as long as the connection to URA is still open. False, if it's finished or canceled.
	 */
	private boolean isConnectionActive = false;
	
	/**
	 * Internal flag to indicate whether the buffer requires a new parse task. Becomes true when data is received
	 * that has not been parsed yet.  
	 */
	private boolean hasUnparsedData = false;
	
	/**
	 * Internal flag to indicate whether there is at the moment a parse task in progress. 
	 */
	private boolean isParsingTaskInProgress = false;
	
	/**
	 * The parse task started last for the current query. Results of any other task are ignored.
	 */
	private ParseTask parseTask = null;
	
	/**
	 * The number of characters at the start of the buffer that are leftover from the previous parse task
	 * and are already contained in {@link #lastResponse}.
	 */
	private int leftoverLength = 0;
	
	/**
	 * The last request to be sent.
	 */
	private String lastRequest = "";
	
	/**
	 * The last response received.
	 */
	private StringBuilder lastResponse = new StringBuilder();
	
	/**
	 * Creates a new instance. After
	 * {@link IUraClientListener#onFinishProcessingUraQuery() you are notified
	 * of the server response}, the instance may be reused. The query parameters are mapped
	 * to classes in the de.quavatra.realtime.app.ura.query and de.quavatra.realtime.app.ura.response
	 * packages.
	 * @param endpoint The base URL of the URA server to query.
	 *        For the protocol version, please refer to
	 *        {@link #majorVersion} and {@link #minorVersion}.
	 * @param host The connection that transfers the request to URA and the response from URA.
	 */
	public UraClient(String endpoint, AbstractUraHostConnection host) {
		// Looper.myLooper() binds the handler to the constructing thread, so that thread needs a
		// Looper. Parse results are posted back through it, which keeps the buffer and the flags
		// on that one thread.
		myThreadHandler = new Handler(Looper.myLooper());
		// Initial capacity of 2048 bytes. The buffer grows on append, so large responses only cost
		// reallocations.
		unparsedDataBuffer = new ByteArrayBuffer(1024 * 2);
		this.endpoint = endpoint;
		this.host = host;
		// Registers this client as the only receiver of the connection's callbacks. One host
		// therefore serves exactly one client.
		this.host.setListener(this);
	}
	
	/**
	 * A wrapper constructor to create a new instance using a {@link LoopjUraHostHttpConnection}. 
	 * After {@link IUraClientListener#onFinishProcessingUraQuery() you are notified
	 * of the server response}, the instance may be reused.
	 * @param endpoint The base URL of the URA server to query.
	 *        For the protocol version, please refer to
	 *        {@link #majorVersion} and {@link #minorVersion}.
	 */
	public UraClient(String endpoint){
		this(endpoint, new LoopjUraHostHttpConnection());
	}

	/**
	 * Queries URA, using the given {@link UraQuery} instance, but doesn't wait for the query
	 * to be finished. A query that is still in progress is canceled.
	 * 
	 * @param query
	 *            the {@link UraQuery} instance that details which data you want
	 *            to query from URA and which format it shall be in
	 * @return false if no request string could be created from the query,
	 * returns true otherwise. 
	 */
	public boolean queryAsync(UraQuery query) {
		boolean success = true;
		// A running query is cancelled before its state is overwritten. The parser and
		// currentQuery are always replaced by the ones for the new query.
		if (currentQuery != null) {
			// cancel ongoing queries
			host.cancel();
		}
		isConnectionActive = true;
		currentQuery = query;
		parser = new UraJsonResponseParser(query);

		// Both versions may still be -1 here if setProtocolVersion was never called. They are
		// passed on unchanged.
		String endPointSuffix = UraQueryRequestMessageParser.createEndPointSuffix(query, majorVersion, minorVersion);
		String urlParamStr;
		try {
			urlParamStr = UraQueryRequestMessageParser.createRequestMessage(query, majorVersion);
		} catch (IllegalArgumentException e) {
			success = false;
			if(Log.E)
				Log.e(TAG, "queryAsync(): Can't create a request string.", e);
			// Back to idle, so isConnectionActive() reports false and the next queryAsync does not
			// cancel the host again. The buffer and lastResponse are left untouched on this path.
			isConnectionActive = false;
			currentQuery = null;
			return success;
		} catch (UnsupportedEncodingException e) {
			success = false;
			if(Log.E)
				Log.e(TAG, "queryAsync(): Can't create a request string.", e);
			isConnectionActive = false;
			currentQuery = null;
			return success;
		}

		// With suffix "s" and parameters "p=1", lastRequest is "s?p=1", and the URL sent is
		// endpoint + "/s?p=1".
		lastRequest = endPointSuffix + '?' + urlParamStr; 
		if(Log.I)
			Log.i(TAG, "queryAsync(): Started query with: " + lastRequest);
		
		// Cleared only after the request string was built, so a failed build leaves the previous
		// response readable.
		unparsedDataBuffer.clear();
		parseTask = null;
		isParsingTaskInProgress = false;
		hasUnparsedData = false;
		leftoverLength = 0;
		lastResponse = new StringBuilder(1024 * 100);
		
		// The timeout is copied to the host on every query. setTimeOutInMillis therefore only
		// affects queries started afterwards.
		host.setTimeOutInMillis(timeOutInMillis);
		final String urlStr = endpoint + '/' + lastRequest;
		host.sendRequest(urlStr);
		
		return success;
	}
	
	/**
	 * Cancels the ongoing asynchronous request to the URA host service.
	 */
	public void cancelAsyncQuery(){
		// Only the host is cancelled. No flag or listener state is changed here.
		host.cancel();
	}
	
	/**
	 * Gives the last sent request as a string (endpoint suffix and request parameters).
	 * @return A String representation of the last request.
	 */
	public String lastRequestToString(){
		return lastRequest;
	}
	
	/**
	 * Gives the last received response as a string.
	 * @return A String representation of the last response.
	 */
	public String lastResponseToString(){
		return lastResponse.toString();
	}
	
	/**
	 * If the buffer contains data that are unparsed so far, they are processed by this method. In case this is called but there is already a parse task running, nothing is done.
	 * The actual parsing is done in a background task and receiving data from the connection is not blocked at any time.
	 * Each parsed URA response is handed to the {@link IUraClientListener} in the host thread.
	 * If the parsing fails in the background task, the listener is informed with the encountered exception.
	**/
	private void parseBufferContents(){
		if(Log.I)
			Log.i(TAG, "parseBufferContents()");
		
		// At most one ParseTask runs at a time. Data arriving meanwhile stays in the buffer with
		// hasUnparsedData set, and onFinishedParsing picks it up.
		if(hasUnparsedData && !isParsingTaskInProgress){ //if there is unparsed data and no parse task running yet...
			// The complete UTF-8 text is taken and the buffer keeps only a trailing partial character
			// before the task starts. New bytes then follow it, and the task's leftover is later put
			// in front of them.
			final byte[] bytes = unparsedDataBuffer.toByteArray();
			final int completeLength = completeUtf8Length(bytes);
			final String dataStr = new String(bytes, 0, completeLength, Charset.forName("UTF-8"));
			final ParseTask loadTask = new ParseTask();
			lastResponse.append(dataStr, leftoverLength, dataStr.length());
			leftoverLength = 0;
			unparsedDataBuffer.clear();
			unparsedDataBuffer.append(bytes, completeLength, bytes.length - completeLength);
			parseTask = loadTask;
			isParsingTaskInProgress = true;
			hasUnparsedData = false;
			loadTask.execute(dataStr);
		}else if( !isConnectionActive ){ 
			//check whether the process of loading or parsing is finished and act accordingly.
			onFinishLoadingOrParsing();
		}
	}
	
	/**
	 * Helper method to find the number of leading bytes that form complete UTF-8 characters.
	 * @param bytes The UTF-8 bytes to inspect
	 * @return The length without a trailing incomplete multi-byte character
	 */
	private static int completeUtf8Length(byte[] bytes) {
		int i = bytes.length - 1;
		int back = 0;
		while (i >= 0 && back < 3 && (bytes[i] & 0xC0) == 0x80) {
			i--;
			back++;
		}
		if (i < 0) {
			return bytes.length;
		}
		final int lead = bytes[i] & 0xFF;
		final int needed = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
		return (bytes.length - i < needed) ? i : bytes.length;
	}
	
	/**
	 * Helper method to move the leftover String message into front of the {@link #unparsedDataBuffer}.
	 * @param preInsert The String to move to the front of the buffer.
	 */
	private void insertBeforeBufferContents(String preInsert) {
		if(Log.I)
			Log.i(TAG, "insertBeforeBufferContents()");
		
		// The leftover precedes, in stream order, any bytes received while the task ran. Example:
		// the leftover [1,"b plus newly received "] gives [1,"b"].
		final byte[] received = unparsedDataBuffer.toByteArray();
		
		unparsedDataBuffer.clear();
		
		try {
			// The length is the UTF-8 byte count, not the char count, because non-ASCII characters
			// take more than one byte.
			unparsedDataBuffer.append(preInsert.getBytes("UTF-8"), 0, preInsert.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(Log.E)
				Log.e(TAG, "The Android device does not support UTF-8 encoding fortext strings.", e);
		}
		unparsedDataBuffer.append(received, 0, received.length);
		leftoverLength = preInsert.length();
	}
	
	/**
	 * Called after a ParseTask has finished - the method is called in the host thread.
	 * If there still remains some unparsed data, it starts a new ParseTask, otherwise, finishes processing.
	 */
	private void onFinishedParsing() {
		if(Log.I)
			Log.i(TAG, "onFinishedParsing()");
		
		// The flag is cleared first so that the guard in parseBufferContents lets a new task
		// start.
		isParsingTaskInProgress = false;
		//start parsing the unparsed data, if there are any
		if(hasUnparsedData){
			// Parses data that arrived while the previous task was running.
			parseBufferContents();
		}else{
			// This finishes only if the connection has also closed. Otherwise onFinishLoading
			// completes the query later.
			onFinishLoadingOrParsing();
		}
	}
	
	/**
	 * This method is to be called from the connection implementation whenever something that is interpreted as a failure happened.
	 * The listener, if set, will be informed thereafter.
	 * @param exception The exception that was encountered.
	 */
	@Override
	public void onFailWithException(Exception exception) {
		// Without a listener, the failure is dropped.
		if(listener != null){
			listener.onFailWithException(exception);
		}
	}

	/**
	 * This method is to be called from the connection implementation whenever a response was received.
	 * If the status code is not 200, the listener is informed with an HTTP exception.
	 * @param statusCode The status code of the response. 
	 */
	@Override
	public void onReceiveResponse(int statusCode) {
		if(Log.I)
			Log.i(TAG, "onReceiveResponse()");
		
		// Any code other than 200, including other 2xx codes, is reported, but received data is
		// still parsed. A listener must be set before querying, as this path, finalizeQuery and
		// ParseTask call it without a null check.
		if(statusCode != HTTP_OK){
			listener.onFailWithException(UraException.newHttpException("URA Server reported status code " + statusCode, statusCode));
		}
	}

	/**
	 * This method is to be called from the connection implementation whenever some data was received. This can happen any number of times.
	 * The data is added to the buffer and parsed as soon as no parse task is running.
	 * @param data The byte[] data to receive as part or whole of the current response. 
	 */
	@Override
	public void onReceiveData(byte[] data) {
		if(Log.I)
			Log.i(TAG, "onReceiveData()");
		// Appended whether or not a task runs. A running task works on its own string, so it never
		// sees these bytes.
		unparsedDataBuffer.append(data, 0, data.length);
		hasUnparsedData = true;
		if(!isParsingTaskInProgress){
			parseBufferContents();
		}
	}

	/**
	 * This method is to be called from the connection implementation whenever all response data was received and no more data is transferred from that connection.
	 */
	@Override
	public void onFinishLoading() {
		// Cleared first so the check below can pass. If a task is still running, finalization
		// happens later from onFinishedParsing.
		isConnectionActive = false;
		onFinishLoadingOrParsing();
	}

	/**
	 * Finalizes the query once no data is left unparsed, no parse task is in
	 * progress and the connection is closed.
	 */
	private void onFinishLoadingOrParsing(){
		// All three conditions must hold, so whichever comes last, closing the connection or
		// finishing the parsing, triggers finalization.
		if(!isParsingTaskInProgress && !hasUnparsedData && !isConnectionActive ){
			finalizeQuery();
		}
	}
	
	/**
	 * Finalize the query and inform the listener that now the corresponding query ended.
	 */
	private void finalizeQuery(){
		// Cleared before notifying, so a queryAsync started from inside the callback does not
		// cancel the host.
		currentQuery = null;
		listener.onFinishProcessingUraQuery();
	}


	/**
	 * Gives the listener that is informed when queries and responses take place.
	 * @return The listener, null if nothing was set up.
	 */
	public IUraClientListener getListener() {
		return listener;
	}

	/**
	 * Sets the listener that is informed for all queries and responses
	 * that take place.
	 * @param listener The listener to set as the new listener.
	 */
	public void setListener(IUraClientListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Gives the timeout time for a request in milliseconds.
	 * @return the timeout time for a request in milliseconds
	 */
	public int getTimeOutInMillis() {
		return timeOutInMillis;
	}

	/**
	 * Sets the timeout time for a request in milliseconds.
	 * @param timeOutInMillis the timeout time to set, in milliseconds.
	 */
	public void setTimeOutInMillis(int timeOutInMillis) {
		this.timeOutInMillis = timeOutInMillis;
	}

	/**
	 * Indicates whether there is - at the moment - an open connection to URA server.
	 * @return true, if there is still an active connection to URA server, false if not, for example if the request has already been finished or if no request was started yet. 
	 */
	public boolean isConnectionActive() {
		return isConnectionActive;
	}
	
	/**
	 * Set the major and minor version of the URA protocol to use with this {@link UraClient} instance.
	 * @param majorVersion
	 *            the major version of the URA protocol to use together with
	 *            {@link #endpoint the base URL}.
	 * @param minorVersion
	 *            the minor version of the URA protocol to use together with
	 *            {@link #endpoint the base URL}.
	 */
	public void setProtocolVersion(int majorVersion, int minorVersion) {
		// No range check. -1 keeps meaning "not set".
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}
	
	/**
	 * A parse task that runs in its own thread. This is done to allow processing data in the parser while still receiving new data from the connection.
	 * {@link #onPostExecute(String)} hands the unparsed rest back to the buffer and continues parsing or finishes the query.
	 */
	class ParseTask extends AsyncTask<String, UraResponse, String> {
		/**
		 * Holds the last failure of this task. A later failing record overwrites an earlier one,
		 * and parsing continues after a failing record.
		 */
		Exception exception;

		private ParseTask() {}

		/**
		 * Parses all complete records (regex matches) in the background thread, collecting exceptions that will be sent to the listener
		 * as soon as the task is finished.
		 * @return the rest of the input after the last complete record
		 */
		@Override
		protected String doInBackground(String... strings) {
			String str = strings[0];
			if(Log.I)
				Log.i(TAG, "doInBackground()"); 
			// A record is "[", one digit, then comma-separated null, quoted strings, numbers, true
			// or false, then "]", e.g. [1,"x",-2.5,null]. Text before or between matches is
			// skipped.
			Matcher matcher = recordPattern.matcher(str);
			// Stays 0 when nothing matches, so the whole input is returned as leftover.
			int startIdx = 0, endIdx = 0;
			while (matcher.find()) {
				startIdx = matcher.start();
				endIdx = matcher.end();
				// Each record is parsed and published on its own, so the listener gets responses
				// while later records are still parsed.
				parseString(str.substring(startIdx, endIdx));
			}

			// Example: for [1,"a"][1,"b" only [1,"a"] is parsed and [1,"b is returned.
			return str.substring(endIdx);
		}

		/**
		 * Parses a single record and publishes the resulting response. 
		 * @param testStr the JSON array string of one record
		 */
		private void parseString(String testStr) {
			try {
				// The raw record text is passed along so that parser errors can carry it.
				final UraResponse response = parser.parseResponse(new JSONArray(testStr), testStr);
				// AsyncTask delivers this to onProgressUpdate on the main thread.
				publishProgress( response );
			} catch (IllegalArgumentException e) {
				exception = e;
				e.printStackTrace();
				if (Log.E)
					Log.e(TAG, "parseString() - UraJsonResponseParser encountered an illegal argument exception for input " + testStr, e);
			} catch (IndexOutOfBoundsException e) {
				exception = e;
				e.printStackTrace();
				if (Log.E)
					Log.e(TAG, "parseString() - UraJsonResponseParser encountered an index out of bounds exception for input " + testStr, e);
			} catch (JSONException e) {
				// Unreadable JSON becomes a response-domain exception carrying only the raw
				// string.
				exception = UraException.newResponseException("The server response cannot be parsed.\nJSON string was:\n" + testStr, UraException.INVALID_RESPONSE_JSON_DATA_UNREADABLE, testStr);
				exception.printStackTrace();
				if (Log.E)
					Log.e(TAG, "parseString() - JSONArray could not parse " + testStr, e);
			} catch (UraException e) {
				exception = e;
				e.printStackTrace();
				if (Log.E)
					Log.e(TAG, "parseString() - The parsed response is not valid." + testStr, e);
			}
		}

		/**
		 * Informs the listener about a parsed response. 
		 */
		@Override
		protected void onProgressUpdate(UraResponse... values) {
			// inform the listener about whatever we finished parsing so far
			if(parseTask == this){
				listener.onReceiveUraResponse(values[0]);
			}
		}

		/**
		 * Informs the listener about an exception, if one occurred. Otherwise restores leftover data in the buffer
		 * and continues parsing or finishes the query.
		 * @param value the unparsed rest of the input
		 */
		@Override
		protected void onPostExecute(final String value) {
			if(Log.I)
				Log.i(TAG, "onPostExecute()");
			// A task belonging to an earlier query has nothing to deliver.
			if(parseTask != this){
				return;
			}
			// The listener receives only the last recorded exception.
			if(exception != null){
				//we got an exception somewhere, push this information to the listener.
				listener.onFailWithException(exception);
			}else{
				//ensure that all the leftover data gets into the buffer and is recognized again in a parsing task
				//(use myThreadHandler which runs in the host thread, so that the buffer is not used in a different thread)
				myThreadHandler.post(new Runnable(){
					@Override
					public void run() {
						if(parseTask != ParseTask.this){
							return;
						}
						// Leftover first, then the continuation, so the next task sees the data in
						// stream order.
						insertBeforeBufferContents(value);
						onFinishedParsing();
					} 
				});
			}
		}
	}
}

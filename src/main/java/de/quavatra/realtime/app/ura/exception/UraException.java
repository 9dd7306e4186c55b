package de.quavatra.realtime.app.ura.exception;

import de.quavatra.realtime.app.ura.query.UraQuery;
import de.quavatra.realtime.app.ura.response.UraResponse;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * An exception in the URA client, described by an error domain, an error code
 * and a user info map.
 */
public class UraException extends RuntimeException {
	/**
	 * Error codes are only unique within a domain. 0 means an out-of-range return list for query
	 * errors but a non-array response for response errors, so check getDomain() before getCode().
	 * The fixed serialVersionUID keeps serialized instances compatible across builds of this
	 * class.
	 */
	private static final long serialVersionUID = -4870580875840925880L;

	/**
	 * The error code for the error that the list of information fields
	 * requested from URA contains an invalid value.
	 */
	public static final int INVALID_QUERY_RETURN_LIST_OUT_OF_RANGE = 0;

	/**
	 * The error code for the error that a stop point or vehicle update radius
	 * is out of range.
	 */
	public static final int INVALID_QUERY_CIRCLE_OUT_OF_RANGE = 1;

	/**
	 * The error code for the error that a bearing
	 * (or heading, or direction angle) is out of range.
	 */
	public static final int INVALID_QUERY_BEARING_OUT_OF_RANGE = 2;

	/**
	 * The error code for the error that an invalid value was specified in a stop point state
	 * requirement query segment.
	 */
	public static final int INVALID_QUERY_STOP_POINT_STATE_OUT_OF_RANGE = 3;

	/**
	 * The error code for the error that a direction ID in a query is out of range.
	 */
	public static final int INVALID_QUERY_DIRECTION_ID_OUT_OF_RANGE = 4;

	/**
	 * The error code for the error that a trip ID is out of range.
	 */
	public static final int INVALID_QUERY_TRIP_ID_OUT_OF_RANGE = 5;

	/**
	 * The error code for the error that a message type is out of range.
	 */
	public static final int INVALID_QUERY_MESSAGE_TYPE_OUT_OF_RANGE = 6;

	/**
	 * The error code for the error that a message priority is out of range.
	 */
	public static final int INVALID_QUERY_MESSAGE_PRIORITY_OUT_OF_RANGE = 7;

	/**
	 * The error code for the error that an unexpected data type (e.g. a String instead of a
	 * list of something) occurred in a query parameter.
	 */
	public static final int INVALID_QUERY_UNEXPECTED_TYPE_IN_PARAMETER = 8;

	/**
	 * The error code for the error that an unexpected negative number (e.g. < 0) occurred
	 * in a query parameter.
	 */
	public static final int INVALID_QUERY_UNEXPECTED_NEGATIVE_NUMBER_IN_PARAMETER = 9;

	/**
	 * The error code for the error that the JSON response
	 * object is no array.
	 */
	public static final int INVALID_RESPONSE_NO_JSON_ARRAY = 0;

	/**
	 * The error code for the error that the JSON response array is too small,
	 * i.e. its length is less than the one we'd expect,
	 * considering the fields included for the respective message type.
	 */
	public static final int INVALID_RESPONSE_JSON_ARRAY_TOO_SMALL = 1;

	/**
	 * The error code for the error that the first JSON object
	 * in the JSON response array is not a number. The first element should be an identifier of the response type,
	 * so we expect a number.
	 */
	public static final int INVALID_RESPONSE_FIRST_ARRAY_ELEMENT_NOT_A_NUMBER = 2;

	/**
	 * The error code for the error that an unexpected data type (e.g. a String instead of an
	 * integer) occurred in a JSON array.
	 */
	public static final int INVALID_RESPONSE_JSON_ARRAY_CONTAINS_UNEXPECTED_TYPE = 3;

	/**
	 * The error code for the error that the bearing angle in a received response is out of range.
	 */
	public static final int INVALID_RESPONSE_BEARING_OUT_OF_RANGE = 4;

	/**
	 * The error code for the error that a stop point state is out of range.
	 */
	public static final int INVALID_RESPONSE_STOP_POINT_STATE_OUT_OF_RANGE = 5;

	/**
	 * The error code for the error that a message priority in a received response
	 * is out of range.
	 */
	public static final int INVALID_RESPONSE_MESSAGE_PRIORITY_OUT_OF_RANGE = 6;

	/**
	 * The error code for the error that a direction ID in a received response
	 * is out of range.
	 */
	public static final int INVALID_RESPONSE_DIRECTION_ID_OUT_OF_RANGE = 7;

	/**
	 * The error code for the error that the received response type (i.e. the
	 * first array element in the returned JSON array) is not supported.
	 */
	public static final int INVALID_RESPONSE_UNSUPPORTED_RESPONSE_TYPE = 8;

	/**
	 * The error code for the error that URA client received no data from the
	 * server.
	 */
	public static final int INVALID_RESPONSE_NO_DATA = 9;
	
	/**
	 * The error code for the error that the server response cannot be parsed, because the data
	 * delivered is not a readable JSON array.
	 */
	public static final int INVALID_RESPONSE_JSON_DATA_UNREADABLE = 10;

	/**
	 * Key to access the invalid query when
	 * {@link #getUserInfo()}.{@link HashMap#get(Object)} get(key) is called.
	 */
	public static final String URA_INPUT_QUERY_KEY = "de.quavatra.realtime.app.UraInputQueryKey";

	/**
	 * Key to access the URA-formatted (but invalid) query parameter when
	 * {@link #getUserInfo()}.{@link HashMap#get(Object)} get(key) is called.
	 */
	public static final String URA_ERROR_FOR_PARAMETER_KEY = "de.quavatra.realtime.app.UraErrorForParameterKey";

	/**
	 * Key to access the parsed JSON object (a {@link org.json.JSONArray}) when
	 * {@link #getUserInfo()}.{@link HashMap#get(Object)} get(key) is called for
	 * an exception from the
	 * {@link UraException#URA_INVALID_RESPONSE_ERROR_DOMAIN} error domain.
	 */
	public static final String URA_PARSED_JSON_OBJECT_KEY = "de.quavatra.realtime.app.UraParsedJsonObjectKey";

	/**
	 * Key to access the {@link UraResponse} instance the parser has already constructed
	 * when an Exception is raised in there. Type is
	 * {@link UraResponse}; you can access it using
	 * {@link #getUserInfo()}.{@link HashMap#get(Object)} get(key) for
	 * an exception from the
	 * {@link UraException#URA_INVALID_RESPONSE_ERROR_DOMAIN} error domain.
	 */
	public static final String URA_PARSED_URA_RESPONSE_KEY = "de.quavatra.realtime.app.UraParsedUraResponseKey";
	
	/**
	 * Key to access the raw String exactly as received from the host service.
	 */
	public static final String URA_RAW_CONNECTION_STRING_KEY = "de.quavatra.realtime.app.UraRawConnectionStringKey";

	/**
	 * Error domain for input errors. Error codes are:
	 * <ul>
	 * <li>0 - {@link #INVALID_QUERY_RETURN_LIST_OUT_OF_RANGE}</li>
	 * <li>1 - {@link #INVALID_QUERY_CIRCLE_OUT_OF_RANGE}</li>
	 * <li>2 - {@link #INVALID_QUERY_BEARING_OUT_OF_RANGE}</li>
	 * <li>3 - {@link #INVALID_QUERY_STOP_POINT_STATE_OUT_OF_RANGE}</li>
	 * <li>4 - {@link #INVALID_QUERY_DIRECTION_ID_OUT_OF_RANGE}</li>
	 * <li>5 - {@link #INVALID_QUERY_TRIP_ID_OUT_OF_RANGE}</li>
	 * <li>6 - {@link #INVALID_QUERY_MESSAGE_TYPE_OUT_OF_RANGE}</li>
	 * <li>7 - {@link #INVALID_QUERY_MESSAGE_PRIORITY_OUT_OF_RANGE}</li>
	 * <li>8 - {@link #INVALID_QUERY_UNEXPECTED_TYPE_IN_PARAMETER}</li>
	 * <li>9 - {@link #INVALID_QUERY_UNEXPECTED_NEGATIVE_NUMBER_IN_PARAMETER}</li>
	 * </ul>
	 */
	public static final String URA_INVALID_QUERY_ERROR_DOMAIN = "de.quavatra.realtime.app.UraInvalidQueryErrorDomain";

	/**
	 * Error domain for parse errors. Error codes are:
	 * <ul>
	 * <li>0 - {@link #INVALID_RESPONSE_NO_JSON_ARRAY}</li>
	 * <li>1 - {@link #INVALID_RESPONSE_JSON_ARRAY_TOO_SMALL}</li>
	 * <li>2 - {@link #INVALID_RESPONSE_FIRST_ARRAY_ELEMENT_NOT_A_NUMBER}</li>
	 * <li>3 - {@link #INVALID_RESPONSE_JSON_ARRAY_CONTAINS_UNEXPECTED_TYPE}</li>
	 * <li>4 - {@link #INVALID_RESPONSE_BEARING_OUT_OF_RANGE}</li>
	 * <li>5 - {@link #INVALID_RESPONSE_STOP_POINT_STATE_OUT_OF_RANGE}</li>
	 * <li>6 - {@link #INVALID_RESPONSE_MESSAGE_PRIORITY_OUT_OF_RANGE}</li>
	 * <li>7 - {@link #INVALID_RESPONSE_DIRECTION_ID_OUT_OF_RANGE}</li>
	 * <li>8 - {@link #INVALID_RESPONSE_UNSUPPORTED_RESPONSE_TYPE}</li>
	 * <li>9 - {@link #INVALID_RESPONSE_NO_DATA}</li>
	 * <li>10 - {@link #INVALID_RESPONSE_JSON_DATA_UNREADABLE}</li>
	 * </ul>
	 */
	public static final String URA_INVALID_RESPONSE_ERROR_DOMAIN = "de.quavatra.realtime.app.UraInvalidResponseErrorDomain";

	/**
	 * Error domain for HTTP error responses. Error codes are standard HTTP
	 * response codes (e.g. 404 for &quot;Not Found&quot;).
	 */
	public static final String URA_HTTP_STATUS_ERROR_DOMAIN = "de.quavatra.realtime.app.UraHttpStatusErrorDomain";

	/**
	 * The error domain of the exception. &quot;Domain&quot; has the same
	 * semantics as in iOS's NSError implementation of the same name.
	 */
	private String domain = null;

	/**
	 * The error code of the exception. &quot;Code&quot; has the same semantics
	 * as in iOS's NSError implementation of the same name.
	 */
	private int code = -1;

	/**
	 * Additional information that can be helpful for figuring out
	 * what the problem was, like an offending query or offending response.
	 */
	private HashMap<String, Object> userInfo = null;

	/**
	 * Creates a new instance with an empty user info map.
	 * 
	 * @param detailMessage
	 *            the human-readable message
	 * @param domain
	 *            the error domain of the {@link UraException} (
	 *            {@link #URA_INVALID_QUERY_ERROR_DOMAIN} {@link #URA_INVALID_RESPONSE_ERROR_DOMAIN},
	 *            or {@link #URA_HTTP_STATUS_ERROR_DOMAIN})
	 * @param code
	 *            the corresponding error code (which also depends on the error domain)
	 * @param throwable
	 *            the wrapped throwable or null
	 */
	public UraException(String detailMessage, String domain, int code, Throwable throwable) {
		// Keeps the cause for getCause(). The user info map is always a new empty map, never null,
		// for this constructor.
		super(detailMessage, throwable);
		this.domain = domain;
		this.code = code;
		userInfo = new HashMap<String, Object>();
	}

	/**
	 * Creates a new instance
	 * 
	 * @param detailMessage
	 *            the human-readable message
	 * @param domain
	 *            the error domain of the {@link UraException} (
	 *            {@link #URA_INVALID_QUERY_ERROR_DOMAIN} {@link #URA_INVALID_RESPONSE_ERROR_DOMAIN},
	 *            or {@link #URA_HTTP_STATUS_ERROR_DOMAIN})
	 * @param code
	 *            the corresponding error code (which also depends on the error domain)
	 * @param userInfo
	 *            the user info map of the exception
	 */
	public UraException(String detailMessage, String domain, int code, HashMap<String, Object> userInfo) {
		// The map is stored as given, so it may be null and later changes by the caller show
		// through getUserInfo(). All factory methods pass a fresh non-null map.
		super(detailMessage);
		this.domain = domain;
		this.code = code;
		this.userInfo = userInfo;
	}
	
	/**
	 * A helper method to create a new instance for an HTTP status code that URA sent to the client.
	 *
	 * @param message
	 *            the human-readable description of the exception
	 * @param statusCode
	 *            the HTTP status code that indicates an error
	 * @return a newly created {@link UraException} exception instance
	 */
	public static UraException newHttpException(String message, int statusCode) {
		// The HTTP status itself becomes the code. For example, a 503 gives domain
		// URA_HTTP_STATUS_ERROR_DOMAIN and getCode() 503. The user info map is empty but not null.
		return new UraException(message, URA_HTTP_STATUS_ERROR_DOMAIN, statusCode, new HashMap<String, Object>());
	}

	/**
	 * A helper method to create a new instance for a wrong query (this method does not verify whether a
	 * given query is invalid). The query and the parameter whose validation failed are contained in the user info map.
	 * 
	 * @param message
	 *            the human-readable description of the exception, should be
	 *            distinct for each error code possible in the given error domain
	 * @param code
	 *            the numeric code that identifies the error (should be used to
	 *            distinguish different types of problems in the same error
	 *            domain)
	 * @param userInfo
	 *            the input query causing the exception
	 * @param parameterString
	 *            a parameter query string that is invalid
	 * @return a newly created {@link UraException} exception instance
	 */
	public static UraException newQueryException(String message, int code, UraQuery userInfo, String parameterString) {
		// The query object itself is stored, not a string form of it. HashMap accepts null values,
		// so a null query or parameter string is stored as null.
		HashMap<String, Object> queryUserInfo = new HashMap<String, Object>();
		queryUserInfo.put(URA_INPUT_QUERY_KEY, userInfo);
		queryUserInfo.put(URA_ERROR_FOR_PARAMETER_KEY, parameterString);
		return new UraException(message, URA_INVALID_QUERY_ERROR_DOMAIN, code, queryUserInfo);
	}

	/**
	 * A helper method to create a new instance for a wrong response (this method does not verify whether a given
	 * response is invalid). The parsed response, the parsed JSON array and the raw string are contained in the user info map.
	 * 
	 * @param message
	 *            the human-readable description of the exception, should be
	 *            distinct for each error code possible in the given error domain
	 * @param code
	 *            the numeric code that identifies the error (should be used to
	 *            distinguish different types of problems in the same error
	 *            domain)
	 * @param uraResp
	 *            the parsed URA response from the server, or null
	 * @param jsonResp
	 *            the parsed JSON response from the server
	 * @param connection
	 *            the raw string received from the server
	 * @return a newly created {@link UraException} exception instance
	 */
	public static UraException newResponseException(String message, int code, UraResponse uraResp, JSONArray jsonResp, String connection) {
		// All three keys are always present. Because uraResp may be null,
		// get(URA_PARSED_URA_RESPONSE_KEY) returning null does not tell a missing key from an
		// unparsed response.
		HashMap<String, Object> responseUserInfo = new HashMap<String, Object>();
		responseUserInfo.put(URA_PARSED_URA_RESPONSE_KEY, uraResp);
		responseUserInfo.put(URA_PARSED_JSON_OBJECT_KEY, jsonResp);
		responseUserInfo.put(URA_RAW_CONNECTION_STRING_KEY, connection);
		return new UraException(message, URA_INVALID_RESPONSE_ERROR_DOMAIN, code, responseUserInfo);
	}
	
	/**
	 * A helper method to create a new instance for a wrong response that cannot even be read as a JSON structure
	 * (this method does not verify whether a given response is invalid). Only the raw string is contained in the user info map.
	 * @param message the human-readable description of the exception, should be
	 *            distinct for each error code possible in the given error domain
	 * @param code
	 *            the numeric code that identifies the error (should be used to
	 *            distinguish different types of problems in the same error domain)
	 * @param connection the raw string received from the server
	 * @return a newly created {@link UraException} exception instance
	 */
	public static UraException newResponseException(String message, int code, String connection) {
		// Only URA_RAW_CONNECTION_STRING_KEY is set. get() for the parsed JSON or parsed response
		// keys returns null, which lets callers tell unreadable JSON from an invalid but readable
		// array.
		HashMap<String, Object> responseUserInfo = new HashMap<String, Object>();
		responseUserInfo.put(URA_RAW_CONNECTION_STRING_KEY, connection);
		return new UraException(message, URA_INVALID_RESPONSE_ERROR_DOMAIN, code, responseUserInfo);
	}

	/**
	 * Use this to get the domain of the exception.
	 * &quot;Domain&quot; has the same semantics as in iOS's NSError implementation of the same name.
	 * 
	 * @return the error domain of the exception
	 */
	public String getDomain() {
		// Null only if the constructor was given null. All factory methods set one of the three
		// domain constants.
		return domain;
	}

	/**
	 * Use this to get the error code of the exception.
	 * 
	 * @return the error code of the exception. Is of the same semantics as
	 *         the (conceptual) errorCode field in iOS's NSError implementation of the same name.
	 */
	public int getCode() {
		// Interpret together with getDomain(): response codes range from 0 to 10, query codes from
		// 0 to 9, and HTTP codes are status codes.
		return code;
	}

	/**
	 * Use this to get the user info map of the exception.
	 * 
	 * @return the user info map of the exception
	 */
	public HashMap<String, Object> getUserInfo() {
		// Returns the stored map itself, not a copy, so changes made through it stay in this
		// exception.
		return userInfo;
	}
}

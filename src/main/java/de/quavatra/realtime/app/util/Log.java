package de.quavatra.realtime.app.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Wrapper around android.util.Log that first hands every message to all registered extensions and
 * then writes it to the platform log.
 */
public class Log {

    private static final String TAG = Log.class.getName();

	/**
	 * Priority constant for the println method; use Log.d.
	 */
	public static final int DEBUG = 3;
	
	/**
	 * Priority constant for the println method; use Log.e.
	 */
	public static final int ERROR = 6;
	
	/**
	 * Priority constant for the println method; use Log.i.
	 */
	public static final int INFO = 4;
	
	/**
	 * Priority constant for the println method; use Log.v.
	 */
	public static final int VERBOSE = 2;

	/**
	 * Priority constant for the println method; use Log.w.
	 */
	public static final int WARN = 5;
	
	/**
	 * Priority constant for the println method.
	 */
	public static final int ASSERT = 7;
	
	
	/**
	 * Callers check these flags (if (Log.D) ...) to avoid building messages. The log methods
	 * themselves never check them, so calling Log.d directly always logs.
	 */
	public static boolean V = true;
	public static boolean D = true;
	public static boolean I = true;
	public static boolean W = true;
	public static boolean E = true;
	public static boolean WTF = true;
	
	/**
	 * Keyed by tag, so a second addExtension with the same tag replaces the first one.
	 */
	private static final ConcurrentHashMap<String, LogExtension> logExtensions;
	
	static {
		logExtensions = new ConcurrentHashMap<String, LogExtension>();
	}
	
	
	public static void addExtension(String tag, LogExtension extension) {
		// Null tag or extension is ignored, since ConcurrentHashMap accepts neither.
		if (tag != null && extension != null) {
			logExtensions.put(tag, extension);
		}
	}
	
	public static void removeExtension(String tag) {
		// The tag must not be null. ConcurrentHashMap.remove throws NullPointerException for a
		// null key.
		logExtensions.remove(tag);
	}
	
	/**
	 * Send a {@link #DEBUG} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int d(String tag, String msg) {
		// Extensions run before the platform call. If an extension throws, the exception
		// propagates and the message is not written.
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(DEBUG, tag, msg, null);
		}
		return android.util.Log.d(tag, msg);
	}
	
	/**
	 * Send a {@link #DEBUG} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int d(String tag, String msg, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(DEBUG, tag, msg, tr);
		}
		return android.util.Log.d(tag, msg, tr);
	}
	
	/**
	 * Send an {@link #ERROR} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int e(String tag, String msg) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(ERROR, tag, msg, null);
		}
		return android.util.Log.e(tag, msg);
	}
	
	/**
	 * Send a {@link #ERROR} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int e(String tag, String msg, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(ERROR, tag, msg, tr);
		}
		return android.util.Log.e(tag, msg, tr);
	}
	
	/**
	 * Handy function to get a loggable stack trace from a Throwable
	 * @param tr An exception to log
	 */
	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
	
	/**
	 * Send an {@link #INFO} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int i(String tag, String msg) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(INFO, tag, msg, null);
		}
		return android.util.Log.i(tag, msg);
	}
	
	/**
	 * Send a {@link #INFO} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int i(String tag, String msg, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(INFO, tag, msg, tr);
		}
		return android.util.Log.i(tag, msg, tr);
	}
	
	/**
	 * Checks to see whether or not a log for the specified tag is loggable at the specified level.
	 *  
	 * @param tag The tag to check. 
	 * @param level The level to check.
	 */
	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}
	
	/**
	 * Low-level logging call.
	 * @param priority The priority/type of this log message
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int println(int priority, String tag, String msg) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(priority, tag, msg, null);
		}
		return android.util.Log.println(priority, tag, msg);
	}
	
	/**
	 * Send a {@link #VERBOSE} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int v(String tag, String msg) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(VERBOSE, tag, msg, null);
		}
		return android.util.Log.v(tag, msg);
	}
	
	/**
	 * Send a {@link #VERBOSE} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int v(String tag, String msg, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(VERBOSE, tag, msg, tr);
		}
		return android.util.Log.v(tag, msg, tr);
	}
	
	/**
	 * Send a {@link #WARN} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param tr An exception to log
	 */
	public static int w(String tag, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			// The throwable-only forms pass msg as null, so extensions must accept a null message.
			extension.onLog(WARN, tag, null, tr);
		}
		return android.util.Log.w(tag, tr);
	}
	
	/** 
	 * Send a {@link #WARN} log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int w(String tag, String msg, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(WARN, tag, msg, tr);
		}
		return android.util.Log.w(tag, msg, tr);
	}
	
	/**
	 * Send a {@link #WARN} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int w(String tag, String msg) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(WARN, tag, msg, null);
		}
		return android.util.Log.w(tag, msg);
	}
	
	/**
	 * What a Terrible Failure: Report a condition that should never happen.
	 * @param tag Used to identify the source of a log message.  
	 * @param tr An exception to log
	 */
	public static int wtf(String tag, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			// wtf is reported to extensions with ASSERT priority.
			extension.onLog(ASSERT, tag, null, tr);
		}
		return android.util.Log.wtf(tag, tr);
	}
	
	/**
	 * What a Terrible Failure: Report a condition that should never happen.
	 * @param tag Used to identify the source of a log message.  
	 * @param msg The message you would like logged.
	 */
	public static int wtf(String tag, String msg) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(ASSERT, tag, msg, null);
		}
		return android.util.Log.wtf(tag, msg);
	}
	
	/**
	 * What a Terrible Failure: Report a condition that should never happen.
	 * @param tag Used to identify the source of a log message.  
	 * @param msg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int wtf(String tag, String msg, Throwable tr) {
		for (LogExtension extension : logExtensions.values()) {
			extension.onLog(ASSERT, tag, msg, tr);
		}
		return android.util.Log.wtf(tag, msg, tr);
	}
	
	
	public static interface LogExtension {
		public void onLog(int priority, String tag, String msg, Throwable tr);
	}
	
	
	/**
	 * Values equal the constants above, which match android.util.Log priorities. getLoggingLevel()
	 * can therefore go straight into setLoggingLevels or println.
	 */
	public enum LoggingLevel {
		VERBOSE(Log.VERBOSE),
		DEBUG(Log.DEBUG),
		INFO(Log.INFO),
		WARN(Log.WARN),
		ERROR(Log.ERROR),
		ASSERT(Log.ASSERT);

		private final int loggingLevel;

		LoggingLevel(int loggingLevel) {
			this.loggingLevel = loggingLevel;
		}
		
		public int getLoggingLevel() {
			return loggingLevel;
		}
	}

	/**
	 * Turns a priority into a short label. ASSERT gives "WTF" and any unknown value gives "?".
	 */
	public static String acronymForPriority(int priority) {
		String priorityString;
		switch (priority) {
		case DEBUG: priorityString = "D"; break;
		case ERROR: priorityString = "E"; break;
		case INFO: priorityString = "I"; break;
		case VERBOSE: priorityString = "V"; break;		
		case WARN: priorityString = "W"; break;		
		case ASSERT: priorityString = "WTF"; break;
		default:
			priorityString = "?";
		}
		return priorityString;
	}
	
	public static void setLoggingLevels(int level) {
		// level is a threshold: a flag is on when its priority is at least level. For example,
		// setLoggingLevels(INFO), which is 4, turns V and D off and I, W, E and WTF on.
		V =  VERBOSE >= level;
		D =  DEBUG >= level;
		I =  INFO >= level;
		W =  WARN >= level;
		E =  ERROR >= level;
		WTF = ASSERT >= level;
	}
}

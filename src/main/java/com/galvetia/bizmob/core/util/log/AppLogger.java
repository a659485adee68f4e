package com.galvetia.bizmob.core.util.log;

import com.galvetia.bizmob.core.manager.BMCManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Level-filtered logging utility backed by a {@link LogSink}.
 *
 * <p>The initial log level is derived from the environment stored in the data store
 * of {@link BMCManager} ("dev" → 3, otherwise 7). All log output is routed through a
 * {@link LogSink} (default: {@link AndroidLogSink}). When {@link #buffering} is enabled,
 * each accepted log entry is also appended to {@link #logBuffer}.</p>
 */
public class AppLogger {

	/** Active log level; a call is emitted only when this value is below the call's threshold. */
	public static int level;

	/** When true, every accepted log entry is also appended to {@link #logBuffer}. */
	public static boolean buffering = false;

	private static final LogSink sink = new AndroidLogSink();

	/**
	 * This is read while the class loads, so BMCManager's data store must be ready first. A null
	 * environment makes the static block throw.
	 */
	private static String env = BMCManager.getInstance().getDataStore().getEnvironment();

	static {
		// "dev" stores 3 directly, which passes debug and wtf (threshold 4). Any other value
		// stores 7, which blocks even error (threshold 7).
		if(env.equals("dev")){
			level = 3;
		}else{
			level = 7;
		}
	}

	/** Accumulates formatted log entries when {@link #buffering} is true (initial size 1 MB). */
	public static StringBuffer logBuffer = new StringBuffer(1048576);

	/**
	 * Re-reads the environment from the data store and applies it through
	 * {@link #setLevel(int)} ("dev" → 3, otherwise 7).
	 */
	public static void initLevel(){
		if(BMCManager.getInstance().getDataStore().getEnvironment().equals("dev")){
			// setLevel subtracts one, so this stores 2 for "dev" (wtf then adds FOR_WEB) and 6
			// otherwise (error still passes).
			setLevel(3);
		}else{
			setLevel(7);
		}
	}

	/**
	 * Returns the current wall-clock time formatted as {@code "MM-dd HH:mm:ss.SSS"} for
	 * inclusion in buffered log entries.
	 */
	public static String timestamp(){
        // Each call gets its own formatter, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads.
        SimpleDateFormat sdfNow = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        return sdfNow.format(Calendar.getInstance().getTime());
	}

	/**
	 * Sets the active {@link #level} to {@code loglevel - 1}.
	 *
	 * @param loglevel desired level
	 */
	public static void setLevel(int loglevel){
		// For example, setLevel(4) stores 3 and enables debug; setLevel(7) stores 6 and leaves
		// only error.
		level = loglevel - 1 ;
	}

	/**
	 * Logs a message to the underlying {@link LogSink} (as DEBUG) and, when {@link #buffering}
	 * is enabled, to {@link #logBuffer}. When the active {@link #level} is exactly 2 the
	 * message is tagged {@code FOR_WEB}; otherwise it is emitted only when the level is below 4.
	 *
	 * @param tag log tag
	 * @param msg message body
	 */
	public static void wtf(String tag, String msg){
		// Level 2 is checked before the below-4 branch, so the FOR_WEB suffix takes priority. Only
		// setLevel(3) produces it.
		if(level == 2) {
			sink.debug(tag, msg + "  FOR_WEB");
			if (buffering) {
				logBuffer.append(timestamp() +" F/"+tag+": "+msg + "  FOR_WEB" + "\n");
			}
		}else if(level < 4) {
			sink.debug(tag, msg);
			if(buffering){
				logBuffer.append(timestamp() +" F/"+tag+": "+msg + "\n");
			}
		}
	}

	/**
	 * Logs a debug message when the active {@link #level} is below 4. Forwarded to the
	 * {@link LogSink} at DEBUG level and, when {@link #buffering} is enabled, appended to
	 * {@link #logBuffer}.
	 *
	 * @param tag log tag
	 * @param msg message body
	 */
	public static void debug(String tag, String msg){
		if(level < 4) {
			sink.debug(tag, msg);
			if(buffering){
				logBuffer.append(timestamp() +" D/"+tag+": "+msg + "\n");
			}
		}
	}

	/**
	 * Logs an error message when the active {@link #level} is below 7. Forwarded to the
	 * {@link LogSink} at ERROR level and, when {@link #buffering} is enabled, appended to
	 * {@link #logBuffer}.
	 *
	 * @param tag log tag
	 * @param msg message body
	 */
	public static void error(String tag, String msg){
		if(level < 7) {
			sink.error(tag, msg);
			if(buffering){
				logBuffer.append(timestamp() +" E/"+tag+": "+msg + "\n");
			}
		}
	}

	/**
	 * Logs an informational message when the active {@link #level} is below 5. Forwarded
	 * to the {@link LogSink} at INFO level and, when {@link #buffering} is enabled, appended
	 * to {@link #logBuffer}.
	 *
	 * @param tag log tag
	 * @param msg message body
	 */
	public static void info(String tag, String msg){
		if(level < 5) {
			sink.info(tag, msg);
			if(buffering){
				logBuffer.append(timestamp() +" I/"+tag+": "+msg + "\n");
			}
		}
	}

}

package com.galvetia.bizmob.core.util.log;

/**
 * Abstraction over the platform logging backend (Android logcat).
 *
 * <p>The active implementation is supplied to {@link AppLogger}, which
 * controls filtering by log level before forwarding to this sink.</p>
 */
public interface LogSink {

    /**
     * Emits a debug-level message.
     *
     * @param tag logger tag (typically the class or component name)
     * @param msg message text
     */
    void debug(String tag, String msg);

    /**
     * Emits an informational message.
     *
     * @param tag logger tag (typically the class or component name)
     * @param msg message text
     */
    void info(String tag, String msg);

    /**
     * Emits an error-level message.
     *
     * @param tag logger tag (typically the class or component name)
     * @param msg message text
     */
    void error(String tag, String msg);
}

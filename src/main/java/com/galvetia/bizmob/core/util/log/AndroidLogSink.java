package com.galvetia.bizmob.core.util.log;

import android.util.Log;

/**
 * {@link LogSink} implementation that delegates directly to {@code android.util.Log}.
 *
 * <p>Debug and info messages are emitted at their respective logcat levels; error messages use
 * {@code Log.e}. This is the default sink wired in by {@link AppLogger}.</p>
 */
public class AndroidLogSink implements LogSink {

    /**
     * Forwards to {@code Log.d(tag, msg)}.
     */
    @Override
    public void debug(String tag, String msg) {
        // No level check happens here; AppLogger has already decided that the message passes, so
        // every call reaches logcat.
        Log.d(tag, msg);
    }

    /**
     * Forwards to {@code Log.e(tag, msg)}.
     */
    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Forwards to {@code Log.i(tag, msg)}.
     */
    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}

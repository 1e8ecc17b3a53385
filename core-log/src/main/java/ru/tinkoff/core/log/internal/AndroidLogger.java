/*
 * Sends messages to Android logcat at a level chosen by an integer, splitting long text into
 * 2048-character entries. Any throwable's stack trace follows as one more entry at the same level.
 */
package ru.tinkoff.core.log.internal;

import android.text.TextUtils;
import android.util.Log;

public class AndroidLogger implements LoggerDelegate {

    /**
     * Chunk size, so a 5000-character message is logged as 2048, 2048 and 904 characters.
     */
    private static final int LOGGER_ENTRY_MAX_LEN = 2 * 1024;
    private static final String NULL = "null";

    @Override
    public void log(final int logType, final Throwable e, final String tag, final String msg) {

        if (!TextUtils.isEmpty(msg)) {
            // split long messages into chunks so each entry fits the logcat limit
            for (int i = 0; i * LOGGER_ENTRY_MAX_LEN < msg.length(); i++) {

                final int start = i * LOGGER_ENTRY_MAX_LEN;
                int end = (i + 1) * LOGGER_ENTRY_MAX_LEN;
                end = end > msg.length() ? msg.length() : end;

                logWithType(logType, tag, msg.substring(start, end));
            }
        } else {
            // A null message is logged as the text "null", and an empty one is logged as it is.
            if (msg == null) logWithType(logType, tag, NULL);
            else logWithType(logType, tag, msg);
        }

        final String trace = getTraceString(e);
        if (!TextUtils.isEmpty(trace)) {
            logWithType(logType, tag, trace);
        }
    }

    private void logWithType(final int logType, final String tag, final String string) {
        // Levels 1 to 4 map to verbose, debug, info and error, and any other value logs nothing.
        switch (logType) {
            case 1: {
                Log.v(tag, string);
                break;
            }
            case 2: {
                Log.d(tag, string);
                break;
            }
            case 3: {
                Log.i(tag, string);
                break;
            }
            case 4: {
                Log.e(tag, string);
                break;
            }
        }
    }

    private String getTraceString(final Throwable e) {
        // Returning an empty string for a null throwable makes log skip the trace entry.
        return e == null ? "" : "\n" + Log.getStackTraceString(e);
    }
}

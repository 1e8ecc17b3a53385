/*
 * Writes log records to the Android system log: the message and its parameters are joined into one
 * string, emitted in chunks of at most LOGGER_ENTRY_MAX_LEN characters at a priority picked from
 * the numeric level, then followed by any stack trace as a separate entry.
 */
package ru.tinkoff.core.components.log.internal;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class AndroidLogger implements LoggerDelegate {

    /**
     * Counted in characters; a 2048-character message still makes one chunk.
     */
    private static final int LOGGER_ENTRY_MAX_LEN = 2 * 1024;

    @Override
    public void log(
            final int level,
            @Nullable final Throwable error,
            @NonNull final String tag,
            @NonNull final String msg,
            @Nullable final Map<String, Object> params
    ) {
        final String message = concatParams(msg, params);
        if (!TextUtils.isEmpty(message)) {
            // Long messages are split into chunks so each log entry stays within the size limit
            for (int i = 0; i * LOGGER_ENTRY_MAX_LEN < message.length(); i++) {
                final int start = i * LOGGER_ENTRY_MAX_LEN;
                int end = (i + 1) * LOGGER_ENTRY_MAX_LEN;
                // A 5000-character message yields the ranges 0–2048, 2048–4096 and 4096–5000, so
                // three entries.
                end = Math.min(end, message.length());
                logWithType(level, tag, message.substring(start, end));
            }
        } else {
            // An empty message is still logged once.
            logWithType(level, tag, message);
        }

        final String trace = getTraceString(error);
        if (!TextUtils.isEmpty(trace)) {
            logWithType(level, tag, trace);
        }
    }

    private String concatParams(@NonNull String msg, @Nullable Map<String, Object> params) {
        // Without params, msg passes through unchanged; otherwise the map's toString follows,
        // after a space only if msg is non-empty.
        if (params == null || params.isEmpty()) {
            return msg;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            if (!msg.isEmpty()) {
                stringBuilder.append(msg);
                stringBuilder.append(' ');
            }
            stringBuilder.append(String.format("params = %s", params));
            return stringBuilder.toString();
        }
    }

    private void logWithType(final int logType, final String tag, final String message) {
        // Levels 5 and 6 both use Log.e; any other value is dropped silently.
        switch (logType) {
            case 1:
                Log.v(tag, message);
                break;

            case 2:
                Log.d(tag, message);
                break;

            case 3:
                Log.i(tag, message);
                break;

            case 4:
                Log.w(tag, message);
                break;

            case 5:
            case 6:
                Log.e(tag, message);
                break;

            default:
                break;
        }
    }

    private String getTraceString(final Throwable error) {
        // Returns empty for null, so the caller skips the trace; the leading newline starts the
        // trace on a fresh line.
        return error == null ? "" : "\n" + Log.getStackTraceString(error);
    }
}

package ru.tinkoff.core.components.log.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Receives every log call: level (1 VERBOSE to 6 FATAL), error, tag, message and extra params.
 */
public interface LoggerDelegate {

    /**
     * AndroidLogger writes levels 1 to 6; any other level produces no entry.
     */
    void log(
            int level,
            @Nullable Throwable error,
            @NonNull String tag,
            @NonNull String msg,
            @Nullable Map<String, Object> params
    );
}

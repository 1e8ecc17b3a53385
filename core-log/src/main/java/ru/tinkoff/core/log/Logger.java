package ru.tinkoff.core.log;

import ru.tinkoff.core.log.internal.AndroidLogger;
import ru.tinkoff.core.log.internal.LoggerDelegate;

/**
 * Static logging entry point; writes to logcat through {@link AndroidLogger}.
 */
public final class Logger {

    /**
     * Type 4 is the value AndroidLogger maps to Log.e.
     */
    private static final int ERROR = 4;

    private static final LoggerDelegate delegate = new AndroidLogger();

    private Logger() {
    }

    public static void e(String tag, String msg) {
        // No throwable is passed, so only the message entries are written.
        delegate.log(ERROR, null, tag, msg);
    }
}

package ru.tinkoff.core.log.internal;

/**
 * Receives every log call of {@link ru.tinkoff.core.log.Logger}: type (1 verbose, 2 debug, 3 info,
 * 4 error), error, tag and message.
 */
public interface LoggerDelegate {

    /**
     * e may be null; AndroidLogger then writes no trace entry.
     */
    void log(int logType, Throwable e, String tag, String msg);
}

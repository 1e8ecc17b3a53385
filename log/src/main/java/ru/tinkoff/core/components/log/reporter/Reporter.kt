/*
 * Sends a batch of log entries, or one logger-error entry, returning ReportResult.
 */
package ru.tinkoff.core.components.log.reporter

import ru.tinkoff.core.components.log.LogEntry

interface Reporter {
    fun report(logs: List<LogEntry>): ReportResult
    fun reportLoggerError(entry: LogEntry): ReportResult
}

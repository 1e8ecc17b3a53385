/*
 * Turns a log call into a LogEntry: it takes the current timestamp from the TimeProvider, formats
 * its date with the DateFormat from the supplied initializer, merges timestamp params into caller
 * params, and fills app version and project params from the provider. The throwable becomes a
 * printed stack trace. getCreateDate reverses the formatting, so it relies on the same DateFormat
 * pattern that create used.
 */
package ru.tinkoff.core.components.log

import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import ru.tinkoff.core.components.log.reporter.sage.SageAdditionalParams
import ru.tinkoff.core.components.log.time.TimeProvider

class LogEntryFactory(
    dateFormatInitializer: () -> DateFormat,
    private val sageAdditionalParamsProvider: () -> SageAdditionalParams,
    private val timeProvider: TimeProvider
) {

    private val dateFormat by ThreadLocalProperty(dateFormatInitializer)

    fun create(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?
    ): LogEntry {
        val timestamp = timeProvider.getTimestamp()
        // Caller params are copied, so the caller's map is untouched; timestamp params overwrite
        // caller keys with the same name.
        val finalParams = if (params.isNullOrEmpty()) {
            timestamp.params
        } else {
            params.toMutableMap().apply {
                putAll(timestamp.params)
            }
        }
        return LogEntry(
            level = logType,
            timestamp = dateFormat.format(timestamp.date),
            tag = tag,
            message = msg,
            throwableMessage = stackTrace(e),
            appVersion = sageAdditionalParamsProvider().appVersion,
            params = finalParams,
            projectParams = sageAdditionalParamsProvider().projectParams
        )
    }

    /**
     * Parses the creation date back from the entry's formatted timestamp.
     * Returns null if the timestamp can't be parsed.
     */
    internal fun getCreateDate(entry: LogEntry): Date? {
        return try {
            dateFormat.parse(entry.timestamp)
        } catch (e: ParseException) {
            null
        }
    }

    private fun stackTrace(throwable: Throwable?): String? {
        if (throwable == null) {
            return null
        }
        var curr: Throwable? = throwable
        // Any UnknownHostException anywhere in the cause chain yields an empty string rather than
        // null, so no trace is kept.
        while (curr != null) {
            if (curr is UnknownHostException) {
                // throw away exception, no need to report
                return ""
            }
            curr = curr.cause
        }
        val sw = StringWriter()
        PrintWriter(sw).use { pw ->
            throwable.printStackTrace(pw)
        }
        return sw.toString()
    }
}

/*
 * Sends batches of log entries to a remote service through a Retrofit call and turns the outcome
 * into a ReportResult. Each send records success, the HTTP error code or an I/O failure with the
 * event reporter. When a gzip adapter is present, report serializes the batch to JSON and sends
 * compressed bytes; otherwise the entry list is passed to the service unchanged.
 */
package ru.tinkoff.core.components.log.reporter.sage

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import ru.tinkoff.core.components.log.LogEntry
import ru.tinkoff.core.components.log.metrics.EventReporter
import ru.tinkoff.core.components.log.reporter.ReportResult
import ru.tinkoff.core.components.log.reporter.Reporter
import java.io.IOException

class SageReporter(
    private val sageService: SageService,
    private val gson: Gson,
    private val gzipAdapter: GzipAdapter?,
    private val eventReporter: EventReporter
) : Reporter {

    override fun report(logs: List<LogEntry>): ReportResult {
        val call = gzipAdapter?.let {
            val json = gson.toJson(logs)
            val gzippedJson = it.gzip(json)
            sageService.frontLogs(
                gzippedJson.toRequestBody("application/gzip".toMediaType())
            )
        } ?: sageService.frontLogs(logs)

        return executeReport(call, logs.size)
    }

    override fun reportLoggerError(entry: LogEntry): ReportResult {
        // A single entry counts as a batch of one and is never compressed, even when a gzip
        // adapter exists.
        return executeReport(sageService.frontLogs(listOf(entry)), 1)
    }

    private fun executeReport(call: Call<Unit>, batchSize: Int): ReportResult {
        return try {
            val response = call.execute()
            if (response.isSuccessful) {
                eventReporter.logsSendingSuccess(batchSize)
                return ReportResult.SUCCESS
            }
            eventReporter.logsSendingError(batchSize, response.code())
            ReportResult.FAIL
        } catch (e: IOException) {
            eventReporter.logsSendingErrorTimeOut(batchSize)
            ReportResult.FAIL
        }
    }
}

/*
 * Sends log batches to Sage and turns the HTTP outcome into a ReportResult, counting each outcome
 * through EventReporter. With a GzipAdapter, the batch is serialized by Gson and posted as a gzip
 * body. Otherwise, the list goes through Retrofit's converter. Every path shares one synchronous
 * execution routine.
 */
package ru.tinkoff.core.components.log.reporter.sage

import com.google.gson.Gson
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import ru.tinkoff.core.components.log.LogEntry
import ru.tinkoff.core.components.log.metrics.EventReporter
import ru.tinkoff.core.components.log.reporter.ReportResult
import ru.tinkoff.core.components.log.reporter.Reporter

internal class SageReporter(private val sageService: SageService,
                            private val gson: Gson,
                            private val gzipAdapter: GzipAdapter?,
                            private val eventReporter: EventReporter) : Reporter {

    companion object {
        private const val HTTP_CODE_MULTI_STATUS = 207
    }

    override fun report(logs: List<LogEntry>): ReportResult {
        val call = if (gzipAdapter != null) {
            val json = gson.toJson(logs)
            val gzip = gzipAdapter.gzip(json)
            val file = gzip.toRequestBody("application/gzip".toMediaType())
            sageService.frontLogs(file)
        } else {
            sageService.frontLogs(logs)
        }

        return executeReport(call, logs.size)
    }

    override fun reportLoggerError(entry: LogEntry): ReportResult {
        // Logger errors are always sent uncompressed, even when a gzip adapter is set.
        val call = sageService.frontLogs(listOf(entry))
        return executeReport(call, 1)
    }

    private fun executeReport(call: Call<SageResponse>, batchSize: Int): ReportResult {
        return try {
            // execute runs the request synchronously on the calling thread.
            val response = call.execute()

            if (response.isSuccessful) {
                // A 207 still counts as successful. Its body lists the indices to resend, for
                // example [1, 3] of a five-entry batch, and no success event is logged for it.
                if (response.code() == HTTP_CODE_MULTI_STATUS) {
                    val result = requireNotNull(response.body())
                    ReportResult.Partly(result.indices)
                } else {
                    eventReporter.logsSendingSuccess(batchSize)
                    ReportResult.Success
                }
            } else {
                // Non-2xx responses record both the batch size and the code, for example 10 and
                // 500.
                eventReporter.logsSendingError(batchSize, response.code())
                ReportResult.Fail
            }
        } catch (ignored: IOException) {
            eventReporter.logsSendingErrorTimeOut(batchSize)
            ReportResult.Fail
        }
    }
}

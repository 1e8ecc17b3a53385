/*
 * Declares two Retrofit POSTs to the same logs endpoint. One sends the entry list through the
 * converter, and the other sends a prebuilt gzip body.
 */
package ru.tinkoff.core.components.log.reporter.sage

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import ru.tinkoff.core.components.log.LogEntry

/**
 * Сервис для отправки логов в sage
 */
internal interface SageService {

    @POST("front-logs/v2/logs")
    fun frontLogs(@Body logEntries: List<LogEntry>): Call<SageResponse>

    /**
     * These headers only label the body; the caller must compress it first.
     */
    @POST("front-logs/v2/logs")
    @Headers("Content-Encoding: gzip", "Content-Type: application/gzip")
    fun frontLogs(@Body file: RequestBody): Call<SageResponse>
}

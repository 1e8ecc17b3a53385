/*
 * Fetches server time synchronously. It throws TimeRequestException on an unsuccessful response, a
 * missing body or a result code other than OK.
 */
package ru.tinkoff.core.components.log.time.api

class TimeRequest(
    private val timeService: TimeService,
) {
    fun execute(): TimeResponse.TimePayload {
        val response = timeService.serverTime().execute()
        if (!response.isSuccessful) throw TimeRequestException("Failed to execute time request")

        val data = response.body()
        if (data == null || data.resultCode != "OK") {
            throw TimeRequestException("Time request failed with code: ${data?.resultCode}")
        }

        // An OK code with a null payload throws IllegalStateException here.
        return checkNotNull(data.payload)
    }
}

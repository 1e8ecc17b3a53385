/*
 * Server reply carrying a result code and, when present, the time in milliseconds.
 */
package ru.tinkoff.core.components.log.time.api

import androidx.annotation.Keep

@Keep
class TimeResponse(
    val resultCode: String,
    val payload: TimePayload?,
) {

    @Keep
    class TimePayload(
        val milliseconds: Long,
    )
}

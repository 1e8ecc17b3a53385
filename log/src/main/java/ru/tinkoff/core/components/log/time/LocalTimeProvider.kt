/*
 * Stamps entries with the device's current wall-clock time, read through Clock, and marks them as
 * not synced; init has nothing to prepare.
 */
package ru.tinkoff.core.components.log.time

import java.util.Date
import ru.tinkoff.core.components.log.time.TimeProvider.Companion.PARAMS_KEY_TIME_SYNC

/**
 * Time provider returns local device time
 */
open class LocalTimeProvider : TimeProvider {

    override fun init(onError: (Exception) -> Unit) {
        // no-op
    }

    override fun getTimestamp(): Timestamp =
        Timestamp(
            Date(Clock.instance().currentTimeMillis()),
            mapOf(PARAMS_KEY_TIME_SYNC to false)
        )
}

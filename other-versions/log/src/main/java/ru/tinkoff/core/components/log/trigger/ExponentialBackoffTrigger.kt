/*
 * Extends a time-interval trigger so that each failed send multiplies the check interval by
 * factor, capped at maxIntervalMs, and a success restores the base interval.
 * currentCheckIntervalMs carries the backoff state between calls.
 */
package ru.tinkoff.core.components.log.trigger

import ru.tinkoff.core.components.log.settings.LoggingSettings
import kotlin.math.min

class ExponentialBackoffTrigger(
    private val checkIntervalMs: Long,
    silenceIntervalMs: Long,
    settings: LoggingSettings,
    private val factor: Long = DEFAULT_FACTOR,
    private val maxIntervalMs: Long = DEFAULT_MAX_INTERVAL,
    private val singleSuccess: Boolean = false
) : TimeIntervalTrigger(checkIntervalMs, silenceIntervalMs, settings) {

    companion object {
        internal const val DEFAULT_FACTOR = 2L
        internal const val DEFAULT_MAX_INTERVAL = 25 * 60 * 1000L // 25 minutes
    }

    private var currentCheckIntervalMs: Long = checkIntervalMs

    override fun onError() {
        super.onError()
        stop()
        // With the defaults and a 60000 ms base, the interval goes 120000, 240000, 480000, 960000,
        // then is capped at 1500000.
        currentCheckIntervalMs = min(currentCheckIntervalMs * factor, maxIntervalMs)
        scheduleNewTimer(currentCheckIntervalMs)
    }

    override fun onSuccess() {
        super.onSuccess()
        // The timer is reset only after a backoff; with singleSuccess it is stopped and not
        // rescheduled.
        if (currentCheckIntervalMs != checkIntervalMs) {
            currentCheckIntervalMs = checkIntervalMs
            stop()
            if (!singleSuccess) {
                scheduleNewTimer(currentCheckIntervalMs)
            }
        }
    }
}

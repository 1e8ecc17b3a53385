/*
 * Extends the interval timer so each error restarts it with the period multiplied by factor and
 * capped at maxIntervalMs. Each success resets the period to the base value and restarts the
 * timer, or leaves it stopped when singleSuccess is set.
 */
package ru.tinkoff.core.components.log.trigger

import kotlin.math.min
import ru.tinkoff.core.components.log.settings.LoggingSettings

class ExponentialBackoffTrigger(
    private val checkIntervalMs: Long,
    silenceIntervalMs: Long,
    settings: LoggingSettings,
    private val factor: Long = DEFAULT_FACTOR,
    private val maxIntervalMs: Long = DEFAULT_MAX_INTERVAL,
    private val singleSuccess: Boolean = false,
    ) : TimeIntervalTrigger(checkIntervalMs, silenceIntervalMs, settings) {

    private var currentCheckIntervalMs = checkIntervalMs

    override fun onError() {
        super.onError()
        stop()
        // With the defaults and a 30000 ms base, successive errors give 60000, 120000 and so on,
        // until 1920000 is cut to the 1500000 cap.
        currentCheckIntervalMs = min(currentCheckIntervalMs * factor, maxIntervalMs)
        scheduleNewTimer(currentCheckIntervalMs)
    }

    override fun onSuccess() {
        super.onSuccess()
        stop()
        currentCheckIntervalMs = checkIntervalMs
        if (!singleSuccess) {
            scheduleNewTimer(currentCheckIntervalMs)
        }
    }

    companion object {
        const val DEFAULT_FACTOR = 2L
        const val DEFAULT_MAX_INTERVAL = 25 * 60 * 1000L // 25 minutes
    }
}

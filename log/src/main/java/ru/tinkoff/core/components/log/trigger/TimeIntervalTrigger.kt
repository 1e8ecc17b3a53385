package ru.tinkoff.core.components.log.trigger

import java.util.Timer
import java.util.TimerTask
import ru.tinkoff.core.components.log.ReportingMode
import ru.tinkoff.core.components.log.settings.LoggingSettings

/**
 * The class is a wrapper around a Timer. It triggers a callback function after the specified [checkIntervalMs]
 * If during [silenceIntervalMs] a successful callback function was registered via [onSuccess], the trigger would do nothing.
 */
open class TimeIntervalTrigger(
    private val checkIntervalMs: Long,
    private val silenceIntervalMs: Long,
    private val settings: LoggingSettings,
) : LoggingTrigger, SamplingAware {

    override val mode: ReportingMode = ReportingMode.Interval

    private var timer: Timer? = null

    private var function: (() -> Unit)? = null

    /**
     * stop first so a repeated start never leaves two timers running.
     */
    override fun start(function: () -> Unit) {
        this.function = function
        stop()
        scheduleNewTimer(checkIntervalMs)
    }

    protected fun scheduleNewTimer(checkingInterval: Long) {
        // Each call creates a new Timer thread; the previous one must be stopped first or it keeps
        // firing.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                val lastSuccessReportTime = settings.getLong(SETTINGS_KEY_SUCCESS_TIME)
                val now = System.currentTimeMillis()

                // A success within silenceIntervalMs skips this tick; with no stored time the
                // function always runs.
                if (lastSuccessReportTime == null || now - lastSuccessReportTime >= silenceIntervalMs) {
                    function?.invoke()
                }
            }
        }, checkingInterval, checkingInterval)
    }

    /**
     * Records the success time in the given [LoggingSettings]
     */
    override fun onSuccess() {
        settings.putLong(SETTINGS_KEY_SUCCESS_TIME, System.currentTimeMillis())
    }

    override fun onError() {
        // do nothing
    }

    /**
     * A cancelled Timer cannot be reused, so it is dropped and recreated on the next schedule.
     */
    override fun stop() {
        timer?.cancel()
        timer = null
    }

    companion object {
        const val SETTINGS_KEY_SUCCESS_TIME = "SETTINGS_KEY_SUCCESS_TIME"
    }
}

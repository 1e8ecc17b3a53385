/*
 * Runs the callback only when requestSync asks for it, and tracks each request through an
 * exhaustive reporting mode that finishes on success. start only stores the callback, and outcomes
 * are forwarded to the delegate.
 */
package ru.tinkoff.core.components.log.trigger

import android.content.Context
import ru.tinkoff.core.components.log.ReportingMode
import ru.tinkoff.core.components.log.Sage
import ru.tinkoff.core.components.log.settings.LoggerSPSettings
import ru.tinkoff.core.components.log.settings.LoggingSettings
import ru.tinkoff.core.components.log.settings.NoOpSettings

class OfferTrigger(

    private val delegate: LoggingTrigger,
    internal val label: String,
    settings: LoggingSettings,
    ) : LoggingTrigger {

    override val mode = ReportingMode.Exhaustive(label, settings)

    private var function: (() -> Unit)? = null

    fun requestSync() {
        mode.start()

        // Starting and then stopping the delegate hands it the callback without leaving a timer
        // armed. Only a later onError then schedules a backoff retry. Before start is called,
        // requestSync only starts the mode.
        function?.let {
            delegate.start(it)
            delegate.stop()
            it.invoke()
        }
    }

    override fun start(function: () -> Unit) {
        this.function = function
    }

    override fun onSuccess() {
        mode.finish()
        delegate.onSuccess()
    }

    override fun onError() {
        delegate.onError()
    }

    override fun stop() {
        delegate.stop()
    }

    companion object {

        private const val OFFER_SILENCE_INTERVAL_MS = 0L
        private const val OFFER_CHECK_INTERVAL_MS = 30_000L

        /**
         * The delegate retries from 30 s with doubling backoff. With a zero silence interval it
         * does not skip runs after a success, and it stops after the first success.
         */
        fun newInstance(
            context: Context,
            label: String,
            ): OfferTrigger = OfferTrigger(
            delegate = ExponentialBackoffTrigger(
                checkIntervalMs = OFFER_CHECK_INTERVAL_MS,
                silenceIntervalMs = OFFER_SILENCE_INTERVAL_MS,
                settings = NoOpSettings(),
                singleSuccess = true,
            ),
            label = label,
            settings = LoggerSPSettings(context)
        ).also { Sage.register(it) }
    }
}

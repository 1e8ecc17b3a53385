/*
 * Interval trigger that records the success time and then cancels its timer, so the callback stops
 * repeating after the first success.
 */
package ru.tinkoff.core.components.log.trigger

import ru.tinkoff.core.components.log.settings.LoggingSettings

class SingleTimeIntervalTrigger(checkIntervalMs: Long, silenceIntervalMs: Long, settings: LoggingSettings) :
    TimeIntervalTrigger(checkIntervalMs, silenceIntervalMs, settings) {

    override fun onSuccess() {
        super.onSuccess()
        stop()
    }

}

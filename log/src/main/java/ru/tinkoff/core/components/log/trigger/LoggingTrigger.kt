/*
 * Contract for triggers that run a reporting callback and react to whether it succeeded or failed.
 */
package ru.tinkoff.core.components.log.trigger

import ru.tinkoff.core.components.log.ReportingMode

interface LoggingTrigger{

    fun start(function: () -> Unit)

    fun onSuccess()

    fun onError()

    fun stop()

    val mode: ReportingMode
}

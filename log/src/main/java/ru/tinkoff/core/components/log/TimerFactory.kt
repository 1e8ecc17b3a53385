package ru.tinkoff.core.components.log

import java.util.Timer
import kotlin.concurrent.schedule

interface TimerFactory {
    fun startTimer(delayMs: Long, action: () -> Unit)

    class TimerFactoryImpl : TimerFactory {
        override fun startTimer(delayMs: Long, action: () -> Unit) {
            // Non-daemon: a pending timer thread keeps the JVM alive until it fires; it ends after
            // the one run.
            val timer = Timer(/* isDaemon = */ false)
            timer.schedule(delayMs) {
                timer.cancel()
                action()
            }
        }
    }
}

/*
 * Supplies wall-clock and monotonic time through one shared entry point, using the system clocks
 * unless a test has installed a provider.
 */
package ru.tinkoff.core.components.log.time

import android.os.SystemClock
import androidx.annotation.VisibleForTesting

/**
 * Interface to provide time information.
 */
interface Clock {

    fun currentTimeMillis(): Long

    fun elapsedRealTime(): Long

    private object Impl : Clock {

        override fun currentTimeMillis(): Long = System.currentTimeMillis()

        override fun elapsedRealTime(): Long = SystemClock.elapsedRealtime()
    }

    companion object {

        private var provider: (() -> Clock)? = null

        /**
         * The provider is invoked on every call, so each call may return a different Clock.
         */
        fun instance(): Clock = provider?.invoke() ?: Impl

        @VisibleForTesting
        fun setClockProvider(provider: () -> Clock) {
            this.provider = provider
        }
    }
}

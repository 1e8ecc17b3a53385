/*
 * Selects how logs are reported: Interval carries no state, while Exhaustive records per-label
 * progress in LoggingSettings. start stores STARTED and the current time, finish stores FINISHED,
 * and hasPendingLogs is true only between them.
 */
package ru.tinkoff.core.components.log

import ru.tinkoff.core.components.log.settings.LoggingSettings
import ru.tinkoff.core.components.log.time.TimeProvider

sealed class ReportingMode {

    object Interval : ReportingMode()

    class Exhaustive(val label: String, val loggingSettings: LoggingSettings) :
        ReportingMode() {

        /**
         * Must be assigned before start is called, or the lateinit access throws.
         */
        internal lateinit var timeProvider: TimeProvider

        companion object {
            /**
             * Each key is suffixed with the label, so every label keeps separate state.
             */
            const val SETTINGS_KEY_REPORT_STATE = "SETTINGS_KEY_REPORT_STATE_"
            const val SETTINGS_KEY_START_TIME = "SETTINGS_KEY_START_TIME_"
            const val REPORT_STATE_STARTED = "REPORT_STATE_STARTED"
            const val REPORT_STATE_FINISHED = "REPORT_STATE_FINISHED"
        }

        internal fun start() {
            loggingSettings.putString(
                SETTINGS_KEY_REPORT_STATE + label,
                REPORT_STATE_STARTED
            )
            loggingSettings.putLong(
                SETTINGS_KEY_START_TIME + label,
                timeProvider.getTimestamp().date.time
            )
        }

        internal fun finish() {
            loggingSettings.putString(
                SETTINGS_KEY_REPORT_STATE + label,
                REPORT_STATE_FINISHED
            )
        }

        internal fun getStartTime(): Long {
            // With no stored start time this returns 1L.
            return loggingSettings.getLong(SETTINGS_KEY_START_TIME + label) ?: 1L
        }

        internal fun hasPendingLogs(): Boolean {
            return loggingSettings.getString(SETTINGS_KEY_REPORT_STATE + label) ==
                    REPORT_STATE_STARTED
        }
    }
}

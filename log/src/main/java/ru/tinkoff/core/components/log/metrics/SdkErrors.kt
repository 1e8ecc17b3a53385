/*
 * Describes a single fatal SDK error metric in the same project and tag as LogsSending. The kind
 * of failure goes in Params.fatalErrorType as one of the TYPE_ constants.
 */
package ru.tinkoff.core.components.log.metrics

import androidx.annotation.Keep

internal enum class SdkErrors : MetricDescription {
    FATAL;

    companion object {
        const val TYPE_INIT_FAIL = "initializationError"
        const val TYPE_NO_SPACE_LEFT = "noSpaceLeftOnDevice"
        const val TYPE_OTHER = "other"
    }

    override val project: String = "coretech.mobile.events"
    override val label: String = "logger.sdkErrors.fatalError"
    override val tag: String? = "logger"

    @Keep
    class Params(val fatalErrorType: String)
}

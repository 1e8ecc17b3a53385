/*
 * Describes the three outcomes of sending a log batch as metrics that share one project and tag.
 * The TYPE_ constants are the errorType values carried by FailParams.
 */
package ru.tinkoff.core.components.log.metrics

import androidx.annotation.Keep
import java.util.Locale

internal enum class LogsSending : MetricDescription {
    SUCCESS, PARTLY_SUCCESS, FAIL;

    companion object {
        const val TYPE_TOO_MANY_REQUESTS = "tooManyRequests"
        const val TYPE_SERVER_ERROR = "serverError"
        const val TYPE_TIME_OUT = "timeOut"
        const val TYPE_OTHER = "other"
    }

    override val project: String = "coretech.mobile.events"
    /**
     * The label is built from the constant name; for example, PARTLY_SUCCESS gives
     * logger.logsSending.partly_success.
     */
    override val label: String = "logger.logsSending.${name.lowercase(Locale.ROOT)}"
    override val tag: String? = "logger"

    @Keep
    class SuccessParams(val batchSize: Int)

    @Keep
    class FailParams(val batchSize: Int, val errorType: String)
}

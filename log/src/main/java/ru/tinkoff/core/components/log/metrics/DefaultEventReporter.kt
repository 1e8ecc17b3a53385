/*
 * Turns log-sending outcomes and SDK failures into metric calls: each method pairs a LogsSending
 * or SdkErrors description with a params object and passes both to the sendMetric function given
 * at construction. It keeps no state, so the methods may be called in any order.
 */
package ru.tinkoff.core.components.log.metrics

import java.io.IOException
import java.util.Locale

internal class DefaultEventReporter(val sendMetric: (MetricDescription, Any?) -> Unit) :
    EventReporter {

    companion object {
        const val RESPONSE_CODE_TOO_MANY_REQUESTS = 429
    }

    override fun logsSendingSuccess(batchSize: Int) {
        sendMetric(LogsSending.SUCCESS, LogsSending.SuccessParams(batchSize))
    }

    override fun logsSendingPartlySuccess(batchSize: Int) {
        sendMetric(LogsSending.PARTLY_SUCCESS, LogsSending.SuccessParams(batchSize))
    }

    override fun logsSendingError(batchSize: Int, responseCode: Int) {
        // A 429 is tested first, any code from 500 up counts as a server error, and every other
        // code falls to TYPE_OTHER; for example, 503 gives serverError and 404 gives other.
        val errorType = when {
            responseCode == RESPONSE_CODE_TOO_MANY_REQUESTS -> LogsSending.TYPE_TOO_MANY_REQUESTS
            responseCode >= 500 -> LogsSending.TYPE_SERVER_ERROR
            else -> LogsSending.TYPE_OTHER
        }
        val params = LogsSending.FailParams(batchSize, errorType)
        sendMetric(LogsSending.FAIL, params)
    }

    override fun logsSendingErrorTimeOut(batchSize: Int) {
        val params = LogsSending.FailParams(batchSize, LogsSending.TYPE_TIME_OUT)
        sendMetric(LogsSending.FAIL, params)
    }

    override fun sdkErrorsInitFail() {
        sendMetric(SdkErrors.FATAL, SdkErrors.Params(SdkErrors.TYPE_INIT_FAIL))
    }

    override fun sdkErrors(throwable: Throwable) {
        // Only one level of cause is examined. Lowercasing the message makes the match
        // case-insensitive, and a null message becomes an empty string, which reports TYPE_OTHER.
        val cause = throwable.cause ?: throwable
        val msg = cause.message?.lowercase(Locale.ROOT) ?: ""
        if (cause is IOException && msg.contains("no space left")) {
            sendMetric(SdkErrors.FATAL, SdkErrors.Params(SdkErrors.TYPE_NO_SPACE_LEFT))
        } else {
            sendMetric(SdkErrors.FATAL, SdkErrors.Params(SdkErrors.TYPE_OTHER))
        }
    }
}

/*
 * Reports once per session that logging is sampled out by sending one debug entry through a lazily
 * built reporter. start gives the trigger a callback, and each firing launches a coroutine on the
 * report dispatcher, which by default is a single dedicated thread. A session id saved in settings
 * marks a successful send, so a later firing in the same session only stops the trigger. A Fail
 * result or an exception goes to trigger.onError instead.
 */
package ru.tinkoff.core.components.log

import android.util.Log
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import ru.tinkoff.core.components.log.reporter.ReportResult
import ru.tinkoff.core.components.log.reporter.Reporter
import ru.tinkoff.core.components.log.settings.LoggingSettings
import ru.tinkoff.core.components.log.trigger.LoggingTrigger

class SampledOutLoggerDelegate(
        reporterProvider: () -> Reporter,
        private val logEntryFactory: LogEntryFactory,
        private val settings: LoggingSettings,
        private val trigger: LoggingTrigger,
        private val exceptionHandler: ((Throwable) -> Unit)?,
        private val reportDispatcher: CoroutineDispatcher =
                Executors.newSingleThreadExecutor().asCoroutineDispatcher()
) : NoOpLoggingDelegate() {

    /**
     * Built on first use inside the coroutine's try block, so exceptions from the provider end in
     * trigger.onError.
     */
    private val reporter: Reporter by lazy(reporterProvider)

    private val coroutineExceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exceptionHandler?.invoke(exception)
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; uncaught errors reach
     * exceptionHandler when it is set.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineExceptionHandler)

    fun start() {
        trigger.start {
            reportSessionSampledOut()
        }
    }

    private fun reportSessionSampledOut() {
        coroutineScope.launch(reportDispatcher) {
            try {
                val prevSampledSession = settings.getString(TinkoffLoggingDelegate.SETTINGS_KEY_SAMPLING_SESSION)

                // This session was already reported, so the trigger is no longer needed.
                if (prevSampledSession == Sage.sessionId) {
                    trigger.stop()
                } else {
                    val log = logEntryFactory.create(Log.DEBUG, null, TinkoffLoggingDelegate.TAG, "This logger session is sampled out", null)
                    val report = reporter.report(listOf(log))

                    if (report == ReportResult.Fail) {
                        trigger.onError()
                    } else {
                        // Saved only after a non-Fail result, so after a failure the next firing,
                        // if any, sends again.
                        settings.putString(TinkoffLoggingDelegate.SETTINGS_KEY_SAMPLING_SESSION, Sage.sessionId)
                        trigger.stop()
                    }
                }
            } catch (e: Exception) {
                trigger.onError()
            }
        }
    }
}

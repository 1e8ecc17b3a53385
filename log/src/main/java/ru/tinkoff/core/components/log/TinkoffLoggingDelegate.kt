package ru.tinkoff.core.components.log

import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.tinkoff.core.components.log.internal.LoggerDelegate
import ru.tinkoff.core.components.log.metrics.EventReporter
import ru.tinkoff.core.components.log.reporter.ReportResult
import ru.tinkoff.core.components.log.reporter.Reporter
import ru.tinkoff.core.components.log.settings.LoggingSettings
import ru.tinkoff.core.components.log.storage.LogStorageEnvelope
import ru.tinkoff.core.components.log.storage.Storage
import ru.tinkoff.core.components.log.storage.StorageException
import ru.tinkoff.core.components.log.time.TimeProvider
import ru.tinkoff.core.components.log.trigger.LoggingTrigger

/**
 * Имплементация делегата ведения логов.
 *
 * log - метод для добавления логов.
 * start - метод для запуска работы делегата.
 * stop - метод для остановки работы делегата.
 *
 * @param storage консьюмер для работы с логами.
 * @param reporter консьюмер для отправки логов.
 * @param trigger консьюмер для запуска автоматической отправки логов.
 * @param settings консьюмер для работы с настройками.
 * @param logEntryFactory консьюмер для создания записи лога.
 * @param eventReporter консьюмер для отправки внутренних ошибок/событий.
 * @param logDispatcher диспетчер добавления логов.
 * @param reportDispatcher диспетчер отправки логов.
 * @param exceptionHandler обработчик исключений.
 * @param timeProvider провайдер времени.
 */
@Suppress("LongParameterList")
class TinkoffLoggingDelegate(
    private val storage: Storage,
    private val reporter: Reporter,
    private val trigger: LoggingTrigger,
    private val settings: LoggingSettings,
    private val logEntryFactory: LogEntryFactory,
    private val eventReporter: EventReporter,
    private val logDispatcher: CoroutineDispatcher = Dispatchers.IO,
    reportDispatcher: CoroutineDispatcher? = null,
    private val exceptionHandler: ((Throwable) -> Unit)? = null,
    private val timeProvider: TimeProvider,
) : LoggerDelegate {

    /**
     * Without a given report dispatcher the delegate makes its own single-thread one, which stop()
     * closes.
     */
    private val ownReportDispatcher =
        if (reportDispatcher == null) Executors.newSingleThreadExecutor().asCoroutineDispatcher() else null
    private val reportDispatcher: CoroutineDispatcher = reportDispatcher ?: ownReportDispatcher!!

    /**
     * Глобальный обработчик ошибок в корутине
     * В случае если исключение является критическим [CriticalLoggerError] пробрасываем такое исключение наверх.
     * В остальных случаях передаем в [exceptionHandler]
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            // A CriticalLoggerError is rethrown out of the handler rather than passed on. Every
            // other failure goes only to exceptionHandler and is dropped when that is null.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is CriticalLoggerError -> throw exception
                    else -> exceptionHandler?.invoke(exception)
                }
            }
        }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other log and report coroutines in
     * this scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineExceptionHandler)

    /**
     * Добавление лога.
     *
     * @param logType тип лога, соответствует стандартным уровням логгирования (VERBOSE, DEBUG и т.д.).
     * @param e исключение, которое передается как ошибка (может быть NULL).
     * @param tag тег лога.
     * @param msg текст сообщения.
     * @param params дополнительные поля лога.
     */
    override fun log(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?
    ) {
        coroutineScope.launch(logDispatcher) {
            try {
                // Only StorageException is handled here. Other exceptions go to
                // coroutineExceptionHandler.
                storage.add(logEntryFactory.create(logType, e, tag, msg, params))
            } catch (exception: StorageException) {
                exceptionHandler?.invoke(exception)
                reportLoggerError(exception, ErrorMessage.create(exception, "Error while adding log entry", tag, logType))
            }
        }
    }

    /**
     * Метод запуска работы делегата.
     */
    fun start() {
        coroutineScope.launch(logDispatcher) {
            storage.init()
            checkLogEntryFormatVersion()
            storage.checkState()
            // Pending logs are sent only in Exhaustive mode. Every other mode waits for the
            // trigger.
            if (hasPendingLogs(trigger)) {
                reportUnreadLogs()
            }

            timeProvider.init(
                onError = { error ->
                    exceptionHandler?.invoke(error)
                    val errorMessage =
                        ErrorMessage.create(error, "Failed to init synced time provider")
                    reportLoggerError(error, errorMessage)
                }
            )
        }
        // The trigger starts at once, without waiting for storage.init in the coroutine above, so
        // a trigger can fire before initialization finishes.
        trigger.start(function = ::reportUnreadLogs)
    }

    /**
     * Проверка версии формата лога; при несовпадении версии все логи удаляются.
     */
    private fun checkLogEntryFormatVersion() {
        try {
            val logVersion = settings.getLong(SETTINGS_KEY_LOG_VERSION)
            val currentVersion = LOG_ENTRY_MODEL_VERSION.toLong()
            when {
                // первый запуск: версия еще не сохранена, логи не очищаем
                logVersion == null && INITIAL_MODEL_VERSION == currentVersion -> {
                    settings.putLong(SETTINGS_KEY_LOG_VERSION, currentVersion)
                }
                // Any other stored version wipes all entries before the new version is
                // written. If clearAll throws, the version is not updated and the wipe is tried
                // again on the next start.
                logVersion == null || logVersion != currentVersion -> {
                    storage.clearAll()
                    settings.putLong(SETTINGS_KEY_LOG_VERSION, currentVersion)
                }
            }
        } catch (exception: StorageException) {
            exceptionHandler?.invoke(exception)
            val errorMessage =
                ErrorMessage.create(exception, "Error while deleting all logs")
            reportLoggerError(exception, errorMessage)
        }
    }

    /**
     * Метод останова работы делегата.
     */
    fun stop() {
        trigger.stop()
        // A cancelled scope cannot launch again, so log() and report calls after stop() do
        // nothing.
        coroutineScope.cancel()
        ownReportDispatcher?.close()
    }

    /**
     * Метод отправки еще не отправленных логов.
     */
    private fun reportUnreadLogs() {
        // By default reportDispatcher is a single-thread executor, so report runs queue one after
        // another instead of overlapping.
        coroutineScope.launch(reportDispatcher) {
            reportLogs(trigger.mode)
        }
    }

    private fun reportLogs(
        reportingMode: ReportingMode,
    ) {
        var envelope: LogStorageEnvelope? = null
        try {
            do {
                envelope = storage.acquireUnreadForReporting()
                // An empty envelope is still handed back as unreported to release it, and the loop
                // ends without calling reporter.
                if (envelope.entries.isEmpty()) {
                    storage.markUnreported(envelope)
                    break
                }
                // Stop on Partly or Fail so trigger.onSuccess is not called.
                val hasError = hasReportFinishedWithError(envelope)
                if (hasError) {
                    return
                }
            } while (hasMorePendingLogs(reportingMode, envelope))

            trigger.onSuccess()
        } catch (e: Exception) {
            val errorMessage = ErrorMessage.create(e, "Error while reporting")
            reportLoggerError(e, errorMessage)
            // Storage errors are swallowed here. Any other error puts the current envelope back to
            // unreported and rethrows, so it reaches coroutineExceptionHandler.
            if (e is StorageException) {
                exceptionHandler?.invoke(e)
            } else {
                envelope?.let {
                    storage.markUnreported(it)
                }
                throw e
            }
        }
    }

    private fun hasMorePendingLogs(
        reportingMode: ReportingMode,
        envelope: LogStorageEnvelope
    ): Boolean {
        // Exhaustive mode keeps draining only while the last entry was created before startTime.
        // An entry with no create date ends the loop.
        return if (reportingMode is ReportingMode.Exhaustive) {
            val entryTimestamp = logEntryFactory.getCreateDate(envelope.entries.last())?.time
            entryTimestamp != null && (entryTimestamp < reportingMode.getStartTime())
        } else {
            false
        }
    }

    private fun hasReportFinishedWithError(
        envelope: LogStorageEnvelope
    ): Boolean {
        val entries = envelope.entries
        val reportResult = reporter.report(entries)

        return when (reportResult) {
            ReportResult.Success -> {
                storage.markReported(envelope)
                false
            }
            is ReportResult.Partly -> {
                // The whole envelope is marked reported, and the entries at the failed indices are
                // added again as new entries. Indices outside the entry list are ignored.
                storage.markReported(envelope)
                reportResult.indices.forEach { index ->
                    if (index < entries.size) {
                        storage.add(entries[index])
                    }
                }
                trigger.onError()
                true
            }
            ReportResult.Fail -> {
                storage.markUnreported(envelope)
                trigger.onError()
                true
            }
        }
    }

    /**
     * Шлет ошибку логгера на сервер.
     *
     * @param throwable причина ошибки (exception).
     * @param errorDescription описание ошибки.
     */
    @Synchronized
    internal fun reportLoggerError(
        throwable: Throwable,
        errorDescription: String
    ) {
        val lastReportTimestamp = settings.getLong(SETTINGS_KEY_ERROR_REPORT_TIME) ?: 0
        val currentTimestamp = System.currentTimeMillis()

        // abs() keeps the silence window in force even when the clock has moved backwards since
        // the last stored time. With the one-hour interval, a stored time of 10,000,000 and a
        // current time of 12,000,000 differ by 2,000,000 ms, so nothing is sent.
        if (abs(currentTimestamp - lastReportTimestamp) < ERROR_REPORT_SILENCE_INTERVAL_MS) {
            return
        }

        val extras = mapOf(
            "system" to "mobile_core",
            "error" to errorDescription
        )

        val logEntry = logEntryFactory.create(
            logType = 6, // уровень ERROR
            e = throwable,
            tag = TAG,
            msg = "critical SDK error",
            params = extras
        )
        eventReporter.sdkErrors(throwable)
        val reportResult = reporter.reportLoggerError(logEntry)
        if (reportResult is ReportResult.Fail) {
            return
        }
        // The time is stored only when the result is not Fail, so a failed send is retried on the
        // next error instead of starting a silent hour.
        settings.putLong(SETTINGS_KEY_ERROR_REPORT_TIME, System.currentTimeMillis())
    }

    private fun hasPendingLogs(trigger: LoggingTrigger): Boolean {
        return when (val reportingMode = trigger.mode) {
            is ReportingMode.Exhaustive -> {
                reportingMode.hasPendingLogs()
            }
            else -> {
                false
            }
        }
    }

    companion object {
        const val TAG = "reliabilityKit"

        const val SETTINGS_KEY_LOG_VERSION = "SETTINGS_KEY_LOG_VERSION"
        const val INITIAL_MODEL_VERSION = 1L

        /**
         * 60 * 60 * 1000 = 3,600,000 ms, so at most one logger error is sent per hour.
         */
        const val ERROR_REPORT_SILENCE_INTERVAL_MS: Long = 60 * 60 * 1000

        const val SETTINGS_KEY_ERROR_REPORT_TIME = "SETTINGS_KEY_ERROR_REPORT_TIME"
        const val SETTINGS_KEY_SAMPLING_SESSION = "SETTINGS_KEY_SAMPLING_SESSION"
    }
}

package ru.tinkoff.core.components.log.metrics

/**
 * Интерфейс системы сбора событий. Служит, прежде всего, для сбора информации о ключевых
 * событиях в системе логирования.
 */
public interface EventReporter {

    /**
     * Отправка телеметрии
     */
    fun logsSendingSuccess(batchSize: Int)

    /**
     * Reported under the partly success metric, with the same parameters as full success.
     */
    fun logsSendingPartlySuccess(batchSize: Int)

    fun logsSendingError(batchSize: Int, responseCode: Int)

    /**
     * A timeout has no response code, so it has its own method.
     */
    fun logsSendingErrorTimeOut(batchSize: Int)

    fun sdkErrorsInitFail()

    fun sdkErrors(throwable: Throwable)
}

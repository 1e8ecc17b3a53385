package ru.tinkoff.core.components.log.filter

/**
 * Реализация интерфейса предоставляет возможность отклонить конкретный лог, заданный параметрами.
 */
public fun interface LoggingFilter {

    /**
     * Применяет фильтрацию логов. Если лог принимается -- возвращает `true`, в противном
     * случае `false`.
     *
     * @param logType уровень лога.
     * @param e исключение, связанное с логом.
     * @param tag дополнительное поле в виде тэга для размещения в логах.
     * @param msg основное сообщение лога.
     * @param params набор дополнительных параметров в виде пары ключ-значение.
     *
     * @return `true` в случае принятия лога, в противном случае `false`.
     */
    public fun apply(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?,
    ): Boolean
}

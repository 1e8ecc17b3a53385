package ru.tinkoff.core.components.log.filter

import ru.tinkoff.core.components.log.internal.LoggerDelegate

/**
 * Представляет собой обертку над конкретной реализацией {@see LoggerDelegate}, проверяя
 * логи на применимость посредством {@see LoggingFilter}, отклоняющим или
 * пропускающим каждый лог делегату. Отфильтрованные логи делегату переданы не будут.
 */
public class LoggerDelegateFilterWrapper(
    private val delegate: LoggerDelegate,
    private val filter: LoggingFilter,
) : LoggerDelegate {

    override fun log(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?,
    ) {
        // The filter runs first on every call, and the delegate sees the log only when it returns
        // true.
        if (filter.apply(
                logType,
                e,
                tag,
                msg,
                params,
            )
        ) {
            // Arguments are passed on unchanged, so the delegate receives exactly what the filter
            // judged.
            delegate.log(
                logType,
                e,
                tag,
                msg,
                params,
            )
        }
    }
}

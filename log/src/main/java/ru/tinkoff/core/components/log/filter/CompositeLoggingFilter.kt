package ru.tinkoff.core.components.log.filter

/**
 * Представляет универсальный фильтр, который проверяет логи на применимость, по очереди применяя
 * обёрнутые фильтры. Если хотя бы один из обёрнутых фильтров отклонил лог -- он будет
 * отклонен.
 */
public class CompositeLoggingFilter(
    private val filters: MutableCollection<LoggingFilter>,
) : LoggingFilter, MutableCollection<LoggingFilter> by filters {

    /**
     * All filters must accept; evaluation stops at the first rejection, so later filters are not
     * called. An empty collection accepts every log, since all() on nothing is true.
     */
    override fun apply(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?,
    ): Boolean =
        filters.all { filter ->
            filter.apply(
                logType,
                e,
                tag,
                msg,
                params,
            )
        }
}

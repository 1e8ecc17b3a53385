package ru.tinkoff.core.components.log.filter

/**
 * Фильтр способен отклонять логи, уровень которых ниже заданного минимального.
 */
public class LevelLoggingFilter(
    private val minLevel: Int,
) : LoggingFilter {

    /**
     * Accepts when logType is at least minLevel, so the boundary level itself passes; a higher
     * value means a more important log.
     */
    override fun apply(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?,
    ): Boolean =
        logType >= minLevel
}

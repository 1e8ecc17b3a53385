package ru.tinkoff.core.components.log.filter

/**
 * Фильтр пропускает только логи, тег которых входит в набор разрешённых тегов.
 */
public class TagLoggingFilter(
    private val allowedTags: Set<String>,
) : LoggingFilter {

    /**
     * Exact, case-sensitive match, so an empty set rejects every log.
     */
    override fun apply(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?,
    ): Boolean =
        tag in allowedTags
}

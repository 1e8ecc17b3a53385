/*
 * Lint input: the builder's addTagsFilter and the filter's constructor must be flagged, and
 * Other's same-named method must not.
 */
package sample

import ru.tinkoff.core.components.log.TinkoffLoggerBuilder
import ru.tinkoff.core.components.log.filter.TagLoggingFilter

class Other {
    fun addTagsFilter(tags: Set<String>) = tags
}

fun configure() {
    TinkoffLoggerBuilder().addTagsFilter(setOf("a"))
    TagLoggingFilter(setOf("a"))
    Other().addTagsFilter(setOf("a"))
}

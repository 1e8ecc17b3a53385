/*
 * Holds one formatted log record; the constant below versions this entry model.
 */
package ru.tinkoff.core.components.log

data class LogEntry(
    val level: Int,
    val timestamp: String,
    val tag: String,
    val message: String,
    val throwableMessage: String?,
    val appVersion: String,
    val params: Map<String, Any>?,
    val projectParams: Map<String, Any>?
)

const val LOG_ENTRY_MODEL_VERSION = 3

/*
 * LoggerDelegate whose log ignores every argument and returns Unit; open so subclasses may
 * override it.
 */
package ru.tinkoff.core.components.log

import ru.tinkoff.core.components.log.internal.LoggerDelegate

open class NoOpLoggingDelegate: LoggerDelegate {
    override fun log(
        logType: Int,
        e: Throwable?,
        tag: String,
        msg: String,
        params: Map<String, Any>?
    ) = Unit
}

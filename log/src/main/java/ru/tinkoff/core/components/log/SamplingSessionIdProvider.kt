/*
 * Supplies the current Sage session id at each call, maybe null.
 */
package ru.tinkoff.core.components.log

internal object SamplingSessionIdProvider : () -> String? {

    override fun invoke(): String? = Sage.sessionId
}

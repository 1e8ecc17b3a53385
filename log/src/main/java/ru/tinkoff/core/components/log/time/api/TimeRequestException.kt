/*
 * Signals a failed time request; the cause is optional and defaults to null.
 */
package ru.tinkoff.core.components.log.time.api

class TimeRequestException(
    override val message: String,
    override val cause: Throwable? = null,
) : Exception()

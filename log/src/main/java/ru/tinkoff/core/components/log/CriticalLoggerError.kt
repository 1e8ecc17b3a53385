/*
 * Open unchecked exception built from a message alone, so callers may subclass it.
 */
package ru.tinkoff.core.components.log

open class CriticalLoggerError(message: String) : RuntimeException(message)

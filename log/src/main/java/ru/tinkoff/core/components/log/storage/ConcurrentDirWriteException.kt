/*
 * Critical logger error type that carries only a message.
 */
package ru.tinkoff.core.components.log.storage

import ru.tinkoff.core.components.log.CriticalLoggerError

internal class ConcurrentDirWriteException(message: String) : CriticalLoggerError(message)

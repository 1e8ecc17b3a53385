/*
 * Converts one log entry to bytes, and a byte array back to entries.
 */
package ru.tinkoff.core.components.log.storage

import ru.tinkoff.core.components.log.LogEntry

interface LogEntryBytesAdapter {

    fun serialize(entry: LogEntry): ByteArray
    fun deserialize(byteArray: ByteArray): List<LogEntry>
}

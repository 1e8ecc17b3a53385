package ru.tinkoff.core.components.log.storage

import ru.tinkoff.core.components.log.LogEntry

/**
 * Wraps the log entries held by a storage.
 */
interface LogStorageEnvelope {
    /**
     * Entries in the order the storage holds them.
     */
    val entries: List<LogEntry>
}

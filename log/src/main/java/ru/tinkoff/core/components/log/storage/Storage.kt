package ru.tinkoff.core.components.log.storage

import ru.tinkoff.core.components.log.LogEntry

/**
 * Log storage
 */
interface Storage {

    /**
     * Policy which apply to storage and define its cleanup
     */
    val cleanupPolicy: CleanupPolicy<*>

    /**
     * Initialize storage
     */
    fun init()

    /**
     * Checks current storage state
     */
    fun checkState()

    /**
     * Add entry into storage
     */
    fun add(entry: LogEntry)

    /**
     * Mark entries as reported
     */
    fun markReported(envelope: LogStorageEnvelope)

    /**
     * Mark entries as unreported
     */
    fun markUnreported(envelope: LogStorageEnvelope)

    /**
     * Return unread entries that will be used to report logs
     *
     * @return envelope with unread messages
     */
    fun acquireUnreadForReporting(): LogStorageEnvelope

    /**
     * Clears all previous logs data.
     */
    fun clearAll()
}

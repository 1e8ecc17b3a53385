package ru.tinkoff.core.components.log.storage

/**
 * Decides whether a storage needs cleanup before a new entry of the given size is added.
 */
interface CleanupPolicy<in S : Storage> {

    /**
     * Returns true when the storage must be cleaned up before adding newEntrySize more bytes.
     */
    fun isCleanupNeeded(storage: S, newEntrySize: Int): Boolean
}

package ru.tinkoff.core.components.log.storage

interface FileStorage : Storage {
    /**
     * Bytes the storage currently occupies on disk.
     */
    fun usedSpaceBytes(): Long

    /**
     * Frees space by deleting the oldest file, reported ones first.
     */
    fun cleanup()
}

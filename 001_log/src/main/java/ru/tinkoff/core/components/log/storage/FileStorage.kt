package ru.tinkoff.core.components.log.storage

internal interface FileStorage : Storage {
    /**
     * Bytes the storage currently occupies on disk.
     */
    fun usedSpaceBytes(): Long
}

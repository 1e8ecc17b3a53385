package ru.tinkoff.core.components.log.storage

/**
 * Policy of cleaning file to keep storage size less than limit.
 *
 * Params:
 * [sizeLimitBytes] - storage limit in bytes
 *
 */
class SizeLimitPolicy(
    private val sizeLimitBytes: Long,
) : CleanupPolicy<FileStorage> {

    /**
     * Cleanup is needed when the new entry would bring usage up to or past the limit, e.g. 900
     * used + 100 new >= 1000.
     */
    override fun isCleanupNeeded(
        storage: FileStorage,
        newEntrySize: Int,
    ): Boolean =
        storage.usedSpaceBytes() + newEntrySize >= sizeLimitBytes
}

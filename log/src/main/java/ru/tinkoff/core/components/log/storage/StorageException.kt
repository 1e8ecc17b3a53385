package ru.tinkoff.core.components.log.storage

/**
 * Errors related to storage
 */
class StorageException(
    override val message: String,
    override val cause: Throwable,
) : Exception()

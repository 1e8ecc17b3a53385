/*
 * Holds the entries read for one report, together with the work files to rename afterwards.
 */
package ru.tinkoff.core.components.log.storage

import java.io.File

import ru.tinkoff.core.components.log.LogEntry

data class RotatingFileStorageEnvelope(
    override val entries: List<LogEntry>,
    val sourceFiles: Collection<File>
) : LogStorageEnvelope

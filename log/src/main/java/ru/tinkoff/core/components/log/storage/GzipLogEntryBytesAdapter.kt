/*
 * Wraps another LogEntryBytesAdapter with gzip: serialize compresses the inner adapter's bytes,
 * and deserialize decompresses them before the inner adapter parses them.
 */
package ru.tinkoff.core.components.log.storage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import ru.tinkoff.core.components.log.LogEntry

internal class GzipLogEntryBytesAdapter(
    private val logEntryBytesAdapter: LogEntryBytesAdapter
) : LogEntryBytesAdapter {
    override fun serialize(entry: LogEntry): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // The gzip stream must be closed by use before toByteArray, because closing writes the
        // gzip trailer; reading the buffer earlier would give incomplete data.
        GZIPOutputStream(byteArrayOutputStream).use { zipStream ->
            zipStream.write(logEntryBytesAdapter.serialize(entry))
        }

        return byteArrayOutputStream.toByteArray()
    }

    override fun deserialize(byteArray: ByteArray): List<LogEntry> {
        return GZIPInputStream(ByteArrayInputStream(byteArray))
            .use { it.readBytes() }
            .let { logEntryBytesAdapter.deserialize(it) }
    }
}

/*
 * Gzips a string entirely in memory.
 */
package ru.tinkoff.core.components.log.reporter.sage

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class GzipAdapter {

    fun gzip(string: String): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // use closes the writer, which finishes the gzip trailer before toByteArray reads the
        // bytes.
        GZIPOutputStream(byteArrayOutputStream).bufferedWriter().use { writer ->
            writer.write(string)
        }
        return byteArrayOutputStream.toByteArray()
    }
}

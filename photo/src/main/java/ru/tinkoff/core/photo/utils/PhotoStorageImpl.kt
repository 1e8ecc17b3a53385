/*
 * Stores photos under a fixed root directory as JPEG-named files, each named by the current time
 * to the second.
 */
package ru.tinkoff.core.photo.utils

import android.annotation.SuppressLint
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class PhotoStorageImpl(private val rootDir: File) : PhotoStorage {

    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")

    /**
     * Names change only once per second, so two calls within one second return the same path.
     */
    override fun getNewFile(): File = File(rootDir, getNewFileName())

    /**
     * Opening the stream truncates any existing content, and use closes it even if the write
     * throws.
     */
    override fun saveFile(file: File, data: ByteArray) {
        BufferedOutputStream(FileOutputStream(file))
            .use { bos ->
                bos.write(data)
                bos.flush()
            }
    }

    override fun deleteFile(file: File) {
        // The result of delete is ignored, so a missing file raises nothing.
        file.delete()
    }

    private fun getNewFileName(): String {
        return "photo_${dateFormat.format(Date())}.jpeg"
    }
}

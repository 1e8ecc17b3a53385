/*
 * Contract for creating, writing and deleting photo files.
 */
package ru.tinkoff.core.photo.utils

import java.io.File

interface PhotoStorage {
    fun getNewFile(): File
    fun saveFile(file: File, data: ByteArray)
    fun deleteFile(file: File)
}

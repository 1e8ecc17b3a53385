/*
 * Copies data from a content uri or a camera photo into files under rootDir. Both public save
 * paths first pick a target file with getNewFile, then stream the bytes through the InputStream
 * overload of saveFile, which overwrites any existing file.
 */
package ru.tinkoff.core.photo.utils

import android.content.Context
import android.net.Uri
import io.fotoapparat.result.Photo
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileStorage(private val context: Context, private val rootDir: File) {

    fun saveFile(uri: Uri): File {
        val fileName = FileNameUtils.getFileName(uri, context)
        val destinationFile = getNewFile(fileName)
        // The !! throws if the resolver returns null for this uri.
        context.contentResolver.openInputStream(uri)!!.use {
            saveFile(destinationFile, it)
        }
        return destinationFile
    }

    fun savePhoto(photo: Photo): File = getNewFile().also {
        saveFile(it, photo.encodedImage)
        // Orientation is written only after the image bytes are on disk, since it edits the saved
        // file.
        ExifUtils.writeExifOrientation(it, photo.rotationDegrees)
    }

    fun deleteFile(filePath: String) = File(filePath).delete()

    private fun getNewFile() = getNewFile(FileNameUtils.newImageFileName)

    private fun getNewFile(fileName: String): File {
        val dir = rootDir.apply { mkdirs() }
        val file = File(dir, File(fileName).name)
        // Keeping only the name part and comparing canonical parents stops the file from landing
        // outside rootDir; for example a name of .. resolves to the parent directory, so a
        // generated name is used instead.
        return if (file.canonicalFile.parentFile == dir.canonicalFile) {
            file
        } else {
            File(dir, FileNameUtils.newImageFileName)
        }
    }

    private fun saveFile(file: File, data: ByteArray) {
        ByteArrayInputStream(data).use {
            saveFile(file, it)
        }
    }

    private fun saveFile(file: File, stream: InputStream) {
        FileOutputStream(file).use {
            stream.copyTo(it)
        }
    }
}

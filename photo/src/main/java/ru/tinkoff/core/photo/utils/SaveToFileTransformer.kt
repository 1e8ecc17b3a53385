/*
 * Turns a captured Photo into a file on disk. It creates missing parent directories, writes the
 * encoded image bytes to the fixed target file, then stamps an EXIF orientation that compensates
 * the photo's rotation. An IOException from opening, writing or tagging the file is rethrown as
 * FileSaveException.
 */
package ru.tinkoff.core.photo.utils

import io.fotoapparat.exception.FileSaveException
import io.fotoapparat.result.Photo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

internal class SaveToFileTransformer(private val file: File) : (Photo) -> File {
    override fun invoke(input: Photo): File {
        val exifWriter = ExifWriter()
        val dirFile = file.parentFile

        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }

        val outputStream = try {
            FileOutputStream(file).buffered()
        } catch (e: FileNotFoundException) {
            throw FileSaveException(e)
        }

        try {
            input.saveImage(outputStream)
            // This must follow saveImage. ExifWriter reopens the file by path, so the stream has
            // to be closed and the bytes already on disk.
            exifWriter.writeExifOrientation(file, input.rotationDegrees)

        } catch (e: IOException) {
            throw FileSaveException(e)
        }

        return file
    }
}

@Throws(IOException::class)
internal fun Photo.saveImage(outputStream: BufferedOutputStream) {
    // use closes the stream after the write, even on failure.
    outputStream.use {
        it.write(encodedImage)
        it.flush()
    }
}

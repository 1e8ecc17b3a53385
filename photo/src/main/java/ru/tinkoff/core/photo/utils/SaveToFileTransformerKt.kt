@file:JvmName("SaveToFileTransformerKt")

package ru.tinkoff.core.photo.utils

import io.fotoapparat.result.Photo
import java.io.BufferedOutputStream
import java.io.IOException

@Throws(IOException::class)
internal fun Photo.saveImage(outputStream: BufferedOutputStream) {
    // use closes the stream even when write throws, so the caller must not reuse it.
    outputStream.use {
        it.write(encodedImage)
        it.flush()
    }
}

/*
 * Saves a captured camera photo through FileStorage and returns the resulting file.
 */
package ru.tinkoff.core.photo.camera

import io.fotoapparat.result.Photo
import java.io.File
import ru.tinkoff.core.photo.utils.FileStorage

private class PhotoSaver(private val storage: FileStorage) : (Photo) -> File {
    override fun invoke(photo: Photo): File {
        return storage.savePhoto(photo)
    }
}

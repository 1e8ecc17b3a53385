/*
 * Forwards the photo file, or null, to CameraFragment.handlingPhoto.
 */
package ru.tinkoff.core.photo.camera

import java.io.File

private class HandlingPhotoCallback(private val fragment: CameraFragment): (File?) -> Unit {
    override fun invoke(photo: File?) {
        fragment.handlingPhoto(photo)
    }
}

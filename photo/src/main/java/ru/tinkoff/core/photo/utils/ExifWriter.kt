/*
 * Reads and rewrites the EXIF Orientation tag of an image file, so viewers rotate the picture
 * without its pixels changing. updateOrientation adds a rotation delta to the angle already in the
 * tag. writeExifOrientation overwrites the tag with the angle that undoes a given photo rotation.
 * Both go through the private mappers between tag constants and degrees in steps of 90, and both
 * save to the file at once.
 */
package ru.tinkoff.core.photo.utils

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException

class ExifWriter {

    /*
     * Если атрибута Orientation нет, текущий поворот считается равным 0 градусов.
     * diffOrientationDegrees - разница поворота UI относительно начального состояния.
     */
    @Throws(IOException::class)
    fun updateOrientation(file: File, diffOrientationDegrees: Int) {
        val exif = ExifInterface(file.path)
        val tagOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val currentOrientation = getOrientationByExifTag(tagOrientation)
        // For example, a current 270 plus a diff of 180 gives 450, which becomes 90 and is written
        // as ROTATE_90.
        val newOrientation = getNewOrientation(currentOrientation, diffOrientationDegrees)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, getExifTagOrientationByDegrees(newOrientation).toString())
        exif.saveAttributes()
    }

    @Throws(IOException::class)
    fun writeExifOrientation(file: File, photoRotationDegrees: Int) {
        val exif = ExifInterface(file.path)
        // Поворот фото компенсируем через тег Orientation
        val compensationRotationDegrees = (360 - photoRotationDegrees) % 360
        exif.setAttribute(
                ExifInterface.TAG_ORIENTATION,
                getExifTagOrientationByDegrees(compensationRotationDegrees).toString()
        )
        exif.saveAttributes()
    }

    /**
     * Only exact 90, 180 and 270 map to a rotation, so 0, 360, 45 or negative values are all
     * written as NORMAL.
     */
    private fun getExifTagOrientationByDegrees(rotationDegrees: Int): Int = when(rotationDegrees) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }

    /**
     * Flipped, transposed and undefined tags are all read as 0 degrees.
     */
    private fun getOrientationByExifTag(tagOrientation: Int): Int = when(tagOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        else -> 0
    }

    // диапазон [0; 360)
    private fun getNewOrientation(currentOrientation: Int, diffOrientationDegrees: Int): Int {
        var newOrientation = currentOrientation + diffOrientationDegrees
        if (newOrientation >= 360) {
            newOrientation %= 360
        }
        // The modulo above runs only for sums of 360 and up, and this loop lifts negatives. For
        // example, 0 + (-450) becomes 270.
        while (newOrientation < 0) {
            newOrientation += 360
        }
        return newOrientation
    }
}

/*
 * Reads and rewrites the EXIF orientation tag of image files, converting between tag constants and
 * angles of 0, 90, 180 or 270 degrees. updateOrientation adds a relative turn to the stored angle,
 * while writeExifOrientation stores the inverse of an absolute rotation. Both write the change
 * back to the file with saveAttributes.
 */
package ru.tinkoff.core.photo.utils

import androidx.exifinterface.media.ExifInterface
import java.io.File

object ExifUtils {

    fun isSupportRotation(path: String): Boolean {
        val ei = ExifInterface(path)
        // A missing EXIF version reads as the default 0 and gives false.
        return ei.getAttributeInt(ExifInterface.TAG_EXIF_VERSION, 0) != 0
    }

    /**
     * Update current EXIF information.
     *
     * @param file                     JPG file.
     * @param diffOrientationDegrees difference in relation to the previous rotation angle (360, 0, 90, 180 or 270).
     */
    fun updateOrientation(file: File, diffOrientationDegrees: Int) {
        val ei = ExifInterface(file.path)
        // A missing or unrecognised tag, including flipped orientations, counts as 0 degrees.
        val currentOrientation =
            getOrientationByExifTag(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        val newOrientation = getNewOrientation(currentOrientation, diffOrientationDegrees)
        ei.setAttribute(
            ExifInterface.TAG_ORIENTATION,
            getExifTagOrientationByDegrees(newOrientation).toString()
        )
        ei.saveAttributes()
    }


    /**
     * Save the EXIF information to the file.
     *
     * @param file                  JPG file.
     * @param photoRotationDegrees absolute rotation value.
     */
    fun writeExifOrientation(file: File, photoRotationDegrees: Int) {
        val ei = ExifInterface(file.path)
        // Stores the opposite turn: 90 gives 270, 270 gives 90, and 0 gives 360 % 360 = 0.
        val compensationRotationDegrees = (360 - photoRotationDegrees) % 360
        ei.setAttribute(
            ExifInterface.TAG_ORIENTATION,
            getExifTagOrientationByDegrees(compensationRotationDegrees).toString()
        )
        ei.saveAttributes()
    }

    /**
     * Any other angle, such as 45 or 360, maps to ORIENTATION_NORMAL, so callers must pass angles
     * already reduced to 0–270.
     */
    private fun getExifTagOrientationByDegrees(rotationDegrees: Int): Int {
        return when (rotationDegrees) {
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }
    }

    private fun getOrientationByExifTag(orientation: Int): Int {
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Wraps the sum into 0..359. For example, 270 + 180 = 450 becomes 90, and 0 + (-90) becomes
     * 270.
     */
    private fun getNewOrientation(currentOrientation: Int, diffOrientationDegrees: Int): Int {
        var newOrientation = currentOrientation + diffOrientationDegrees

        if (newOrientation >= 360) {
            newOrientation %= 360
        }

        while (newOrientation < 0) {
            newOrientation += 360
        }
        return newOrientation
    }
}

/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int)

sealed class Flash {
    object Off : Flash()
    object On : Flash()
    object Auto : Flash()
}

sealed class LensPosition {
    object Back : LensPosition()
    object Front : LensPosition()
}

sealed class ScaleType {
    object CenterCrop : ScaleType()
}

/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat.exception

class FileSaveException(cause: Exception) : RuntimeException(cause)

/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.Resolution

/**
 * Defaults take the first resolution; Fotoapparat defaults to the highest.
 */
class CameraConfiguration(
    val previewResolution: (Iterable<Resolution>) -> Resolution? = { it.firstOrNull() },
    val pictureResolution: (Iterable<Resolution>) -> Resolution? = { it.firstOrNull() }
)

class UpdateConfiguration(
    val flashMode: ((Iterable<Flash>) -> Flash?)? = null
)

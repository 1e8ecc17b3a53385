/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution

fun back(): (Iterable<LensPosition>) -> LensPosition? = { positions -> positions.firstOrNull { it == LensPosition.Back } }

fun <T> single(value: T): (Iterable<T>) -> T? = { values -> values.firstOrNull { it == value } }

/**
 * Hands only the 4:3 resolutions to the selector.
 */
fun standardRatio(selector: (Iterable<Resolution>) -> Resolution?): (Iterable<Resolution>) -> Resolution? =
    { resolutions -> selector(resolutions.filter { it.width * 3 == it.height * 4 }) }

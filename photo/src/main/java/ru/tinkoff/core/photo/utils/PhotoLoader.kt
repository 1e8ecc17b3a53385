/*
 * Contract for loading an image uri into an ImageView, given a timestamp.
 */
package ru.tinkoff.core.photo.utils

import android.net.Uri
import android.widget.ImageView

interface PhotoLoader {
    fun load(uri: Uri, timeLastUpdate: Long, imageView: ImageView)
}

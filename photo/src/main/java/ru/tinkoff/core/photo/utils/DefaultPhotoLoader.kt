/*
 * Fills an ImageView for a file Uri. Files whose extension is in the image list go to the
 * subclass's loadImage. Any other file gets the icon mapped to its extension, or the default
 * documents drawable.
 */
package ru.tinkoff.core.photo.utils

import android.net.Uri
import android.widget.ImageView
import ru.tinkoff.core.photo.R

abstract class DefaultPhotoLoader(
    private val fileIconMapId: Map<String, Int> = emptyMap(),
    private val defaultFileIconId: Int = R.drawable.ic_icon_documents_active,
) : PhotoLoader {

    override fun load(uri: Uri, timeLastUpdate: Long, imageView: ImageView) {
        // The extension is compared case-sensitively with a lowercase list, so "photo.JPG" takes
        // the icon branch.
        val extension = FileNameUtils.getExtensionFromUri(uri)
        if (FileNameUtils.IMAGES.contains(extension)) {
            loadImage(uri, timeLastUpdate, imageView)
        } else {
            val iconId = fileIconMapId[extension] ?: defaultFileIconId
            imageView.setImageResource(iconId)
        }
    }

    abstract fun loadImage(uri: Uri, timeLastUpdate: Long, imageView: ImageView)
}

/*
 * Configures AbstractPhotoActivity for the example with a lazily built PickerConfigurator. Its
 * loader decodes image files straight from the Uri path, and copies go to a documents folder under
 * filesDir. It accepts JPEG and PNG images and PDF files, shows every preview button, keeps the
 * screen open after a delete, and chooses the widest camera resolution.
 */
package ru.tinkoff.core.photo.example

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import io.fotoapparat.parameter.Resolution
import java.io.File
import ru.tinkoff.core.photo.AbstractPhotoActivity
import ru.tinkoff.core.photo.PickerConfigurator
import ru.tinkoff.core.photo.R
import ru.tinkoff.core.photo.utils.DefaultPhotoLoader

/**
 * The host app's part of the photo example: the activity with its configurator.
 */
open class ExamplePhotoActivity : AbstractPhotoActivity() {

    /**
     * Built lazily, so filesDir is read only on first use, once the activity has its context.
     */
    override val pickerConfigurator: PickerConfigurator by lazy {
        object : PickerConfigurator {
            override val photoLoader = object : DefaultPhotoLoader() {
                override fun loadImage(uri: Uri, timeLastUpdate: Long, imageView: ImageView) {
                    // Reads the whole file named by the Uri path on the calling thread, so only
                    // Uris with a file path work here.
                    val bytes = File(uri.path!!).readBytes()
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                }
            }
            override val rootFolder = File(filesDir, "documents")
            override val authority: String? = null
            override val imageAcceptedMimeTypes = arrayOf("image/jpeg", "image/png")
            override val fileAcceptedMimeTypes = arrayOf("application/pdf")
            override val previewButtonFlags = PickerConfigurator.PREVIEW_BUTTON_ALL_FLAGS
            override val closeAfterDelete = false
            override val defaultFileIconId = R.drawable.ic_icon_documents_active
            override val fileIconMapId = emptyMap<String, Int>()
            /**
             * Chooses the resolution with the largest width. An empty list makes the !! throw.
             */
            override val resolutionSelector: (Iterable<Resolution>) -> Resolution = { it.maxByOrNull { r -> r.width }!! }
        }
    }
}

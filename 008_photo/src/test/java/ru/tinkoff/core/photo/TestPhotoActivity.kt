package ru.tinkoff.core.photo

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import io.fotoapparat.parameter.Resolution
import java.io.File
import ru.tinkoff.core.photo.utils.DefaultPhotoLoader

/**
 * The host app's part: a subclass with its configurator, as an app declares it.
 */
class TestPhotoActivity : AbstractPhotoActivity() {

    var progressDialogsShown = 0

    override val pickerConfigurator: PickerConfigurator by lazy {
        object : PickerConfigurator {
            override val photoLoader = object : DefaultPhotoLoader() {
                override fun loadImage(uri: Uri, timeLastUpdate: Long, imageView: ImageView) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(uri.path))
                }
            }
            override val rootFolder = File(filesDir, "photos")
            override val authority: String? = null
            override val imageAcceptedMimeTypes = arrayOf("image/jpeg", "image/png")
            override val fileAcceptedMimeTypes = arrayOf("application/pdf")
            override val previewButtonFlags = PickerConfigurator.PREVIEW_BUTTON_ALL_FLAGS
            override val closeAfterDelete = closeAfterDeleteOption
            override val defaultFileIconId = R.drawable.ic_icon_documents_active
            override val fileIconMapId = emptyMap<String, Int>()
            override val resolutionSelector: (Iterable<Resolution>) -> Resolution = { it.maxByOrNull { r -> r.width }!! }
        }
    }

    override fun createProgressDialog(): DialogFragment = super.createProgressDialog().also { progressDialogsShown++ }

    companion object {
        var closeAfterDeleteOption = false
    }
}

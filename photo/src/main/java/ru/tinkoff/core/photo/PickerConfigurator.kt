/*
 * Describes what a photo picker reads from its host: loader, storage folder, accepted MIME types,
 * preview buttons, file icons and how the camera resolution is chosen.
 */
package ru.tinkoff.core.photo

import androidx.annotation.IntDef
import io.fotoapparat.parameter.Resolution
import java.io.File
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import ru.tinkoff.core.photo.utils.PhotoLoader

interface PickerConfigurator {

    companion object {
        /**
         * Each button flag is its own bit, so flags combine with or; cancel plus confirm is 1 or 2
         * = 3.
         */
        const val BUTTON_CANCEL_FLAG = 1 shl 0
        const val BUTTON_CONFIRM_FLAG = 1 shl 1
        const val BUTTON_APPLY_ALL_FLAG = 1 shl 2

        @IntDef(
                flag = true,
                value = [
                    BUTTON_CANCEL_FLAG,
                    BUTTON_CONFIRM_FLAG,
                    BUTTON_APPLY_ALL_FLAG
                ]
        )
        @Retention(AnnotationRetention.SOURCE)
        annotation class PreviewButtonFlags

        /**
         * All three bits set, which is 7.
         */
        @PreviewButtonFlags
        const val PREVIEW_BUTTON_ALL_FLAGS = BUTTON_CANCEL_FLAG or
                                             BUTTON_CONFIRM_FLAG or
                                             BUTTON_APPLY_ALL_FLAG
    }

    val photoLoader: PhotoLoader

    val rootFolder: File

    val authority: String?

    val imageAcceptedMimeTypes: Array<String>

    val fileAcceptedMimeTypes: Array<String>

    /* preview settings */
    @get:PreviewButtonFlags
    val previewButtonFlags: Int

    val closeAfterDelete: Boolean

    val defaultFileIconId: Int

    val fileIconMapId: Map<String, Int>

    /**
     * Takes the available resolutions and returns the one the camera should use.
     */
    val resolutionSelector: (Iterable<Resolution>) -> Resolution

}

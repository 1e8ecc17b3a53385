/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.Photo
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/**
 * Lens, focus view and scale type are ignored, and start opens no camera, unlike Fotoapparat.
 */
class Fotoapparat(
    context: Context,
    private val view: CameraView,
    focusView: FocusView? = null,
    lensPosition: (Iterable<LensPosition>) -> LensPosition? = { it.firstOrNull() },
    scaleType: ScaleType = ScaleType.CenterCrop,
    cameraConfiguration: CameraConfiguration = CameraConfiguration()
) {

    private val pictureResolution = requireNotNull(cameraConfiguration.pictureResolution(RESOLUTIONS))

    var flash: Flash = Flash.Off
        private set

    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.invoke(FLASH_MODES)?.let { flash = it }
    }

    /**
     * Draws the preview view into a picture of the selected resolution, encoded as JPEG off the
     * main thread.
     */
    fun takePicture(): PhotoResult {
        check(isStarted) { "The camera is not started" }
        val bitmap = Bitmap.createBitmap(pictureResolution.width, pictureResolution.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (view.width > 0 && view.height > 0) {
            canvas.scale(bitmap.width / view.width.toFloat(), bitmap.height / view.height.toFloat())
        }
        view.draw(canvas)
        val task = FutureTask(Callable {
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
            Photo(jpeg.toByteArray(), 0)
        })
        executor.execute(task)
        return PhotoResult(task, executor)
    }

    private companion object {
        val RESOLUTIONS = listOf(Resolution(640, 480), Resolution(1280, 720), Resolution(1280, 960))
        val FLASH_MODES = listOf(Flash.Off, Flash.On, Flash.Auto)
        val executor = Executors.newSingleThreadExecutor()
    }
}

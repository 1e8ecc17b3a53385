/*
 * Rewrites the photo files of stored steps on a background thread, using the rotation deltas kept
 * in a RotationStorage, and saves each touched step back to the StepStorage. The listener hears
 * start before the work and stop after it, on the main thread, unless it has been collected.
 */
package ru.tinkoff.core.photo.gallery

import android.os.AsyncTask
import java.io.File
import java.lang.ref.WeakReference
import ru.tinkoff.core.log.Logger
import ru.tinkoff.core.photo.utils.ExifUtils
import ru.tinkoff.core.photo.utils.StepStorage
import ru.tinkoff.core.photo.utils.TaskListener

/**
 * AsyncTask для поворота фотографий шагов по данным из [RotationStorage]
 * Учитываются уже сохраненные шаги [ru.tinkoff.core.photo.step.Step]
 * В результате в StepStorage обновляются шаги с повернутыми фотографиями
 */
internal class UpdatePhotoOrientationTask(
    taskListener: TaskListener,
    private val rotationStorage: RotationStorage,
    private val stepStorage: StepStorage
) : AsyncTask<Unit, Unit, Unit>() {

    private val taskListenerRef = WeakReference(taskListener)

    override fun doInBackground(vararg params: Unit) {
        rotationStorage.getRotationList().forEach { data ->
            val step = stepStorage.getStep(data.stepId) ?: return@forEach
            try {
                ExifUtils.updateOrientation(file = File(step.filePath), diffOrientationDegrees = data.diffOrientationDegree)
                // Reached only if the orientation update did not throw. Any Throwable is logged,
                // and the loop goes on to the next photo.
                stepStorage.updateStep(id = step.id, filePath = step.filePath)
            } catch (exception: Throwable) {
                Logger.e(TAG, exception.message)
            }
        }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        taskListenerRef.get()?.stop()
    }

    override fun onPreExecute() {
        super.onPreExecute()
        taskListenerRef.get()?.start()
    }

    companion object {
        private const val TAG = "UpdatePhotoOrientationTask"
    }
}

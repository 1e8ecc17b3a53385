/*
 * Copies picked URIs into files through FileStorage on a background thread and writes each new
 * path into a free step of the StepStorage. The listener and the step storage are held weakly, so
 * the task quietly does nothing once they are collected.
 */
package ru.tinkoff.core.photo.picker

import android.net.Uri
import android.os.AsyncTask
import java.lang.ref.WeakReference
import ru.tinkoff.core.log.Logger
import ru.tinkoff.core.photo.utils.FileStorage
import ru.tinkoff.core.photo.utils.StepStorage
import ru.tinkoff.core.photo.utils.TaskListener

/**
 * AsyncTask для копирования выбранных файлов
 * Учитываются уже сохраненные шаги [ru.tinkoff.core.photo.step.Step]
 * В результате в StepStorage перезаписываются File для оставшихся шагов
 */
internal class FileCopyTask(
        taskListener: TaskListener,
        stepStorage: StepStorage,
        private val fileStorage: FileStorage
) : AsyncTask<Uri, Unit, Unit>() {

    private val taskListenerRef = WeakReference(taskListener)
    private val stepStorageRef = WeakReference(stepStorage)
    // The file storage is held strongly: nothing else keeps it once the picker has started the copy.

    override fun onPreExecute() {
        super.onPreExecute()
        taskListenerRef.get()?.start()
    }

    override fun doInBackground(vararg params: Uri) {
        val stepStorage = stepStorageRef.get() ?: return
        val steps = stepStorage.steps
        // Free steps are counted once, before copying. With 3 URIs and 2 steps lacking a file,
        // only the first 2 non-null URIs are copied, since nulls are dropped before take.
        val availableStepsCount = steps.count { it.filePath == null }
        // The sequence is lazy, so the final toList is what actually runs the copies, in URI
        // order.
        params.asSequence()
                .filterNotNull()
                .take(availableStepsCount)
                .map(::copyFile)
                .filterNotNull()
                .toList()
    }

    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        taskListenerRef.get()?.stop()
    }

    private fun copyFile(uri: Uri) {
        val stepStorage = stepStorageRef.get() ?: return
        try {
            val file = fileStorage.saveFile(uri)
            // If no free step is left, the copied file stays saved but is linked to no step. A
            // failed copy is logged, and the next URI is tried.
            stepStorage.getAvailableStep()?.let { step ->
                stepStorage.updateStep(step.id, file.path)
            }
        } catch (exception: Exception) {
            Logger.e(TAG, exception.message)
        }
    }

    companion object {
        private const val TAG = "FileCopyTask"
    }
}

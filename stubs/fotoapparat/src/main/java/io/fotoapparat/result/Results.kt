/*
 * Stand-in for the camera library io.fotoapparat (not served by any registry): only the members the
 * photo library calls. There is no camera here: a picture is a JPEG drawn from the preview view.
 */
package io.fotoapparat.result

import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

class Photo(val encodedImage: ByteArray, val rotationDegrees: Int)

class PhotoResult(private val photo: Future<Photo>, private val executor: Executor) {
    fun toPendingResult(): PendingResult<Photo> = PendingResult(photo, executor)
}

/**
 * A result still being made; transform and whenAvailable run on the camera's executor, and a
 * failure arrives as null.
 */
class PendingResult<T>(private val future: Future<T>, private val executor: Executor) {

    fun <R> transform(transformer: (T) -> R): PendingResult<R> {
        val task = FutureTask { transformer(future.get()) }
        executor.execute(task)
        return PendingResult(task, executor)
    }

    /**
     * Calls back off the main thread; Fotoapparat uses the main thread.
     */
    fun whenAvailable(callback: (T?) -> Unit) {
        executor.execute {
            callback(runCatching { future.get() }.getOrNull())
        }
    }
}

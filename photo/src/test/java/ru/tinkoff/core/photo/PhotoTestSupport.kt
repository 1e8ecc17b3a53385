package ru.tinkoff.core.photo

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds; background tasks post their results there. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after 10 seconds by throwing from check, so a background task that never finishes
    // fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first lets results already posted to the main looper count before the condition
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // The sleep gives executor threads time to work; they can only post, and the next idle
        // runs what they posted.
        Thread.sleep(10)
    }
}

/** A real JPEG file of one colour with EXIF, as a camera writes it. */
fun jpeg(file: File, color: Int = Color.BLUE): File {
    val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Bitmap.compress writes no EXIF block, so one tag is saved afterwards to give the file EXIF
    // like a camera JPEG.
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_EXIF_VERSION, "0230") }.saveAttributes()
    return file
}

/**
 * Serves picked content to the picker: each Uri has a display name, a MIME type and bytes.
 */
class TestFilesProvider : ContentProvider() {

    class Entry(val displayName: String?, val mimeType: String, val bytes: ByteArray)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE)).apply {
            // An unknown Uri gives an empty cursor rather than null, so the reader finds no
            // display name or type.
            entries[uri]?.let { addRow(arrayOf(it.displayName, it.mimeType)) }
        }

    override fun getType(uri: Uri) = entries[uri]?.mimeType

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "ru.tinkoff.core.photo.test.files"
        /**
         * Kept in the companion, so entries persist between activities; add under the same path
         * replaces the earlier entry.
         */
        val entries = mutableMapOf<Uri, Entry>()

        /** The content of a Uri is read through Robolectric's content resolver. */
        fun add(path: String, displayName: String?, mimeType: String, bytes: ByteArray): Uri =
            Uri.parse("content://$AUTHORITY/$path").also { uri ->
                entries[uri] = Entry(displayName, mimeType, bytes)
                // Robolectric's resolver opens this supplier instead of the provider, which has no
                // openFile; each read gets a fresh stream over the same bytes.
                shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                    .registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            }
    }
}

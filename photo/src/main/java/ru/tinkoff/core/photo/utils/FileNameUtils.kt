/*
 * Derives display names, extensions and MIME types for file and content Uris. getFileName asks the
 * content resolver for the display name and MIME type, falling back to a type found from the
 * resolver or the extension. It corrects "image/jpg" to "image/jpeg". Then it keeps the display
 * name, adding an extension if it lacks a known one, or builds a timestamped "file_" name.
 */
package ru.tinkoff.core.photo.utils

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileNameUtils {

    /**
     * Entries are lowercase, and every lookup against this list is case-sensitive.
     */
    val IMAGES = listOf("jpg", "jpeg", "png")

    /**
     * The pattern has one-second resolution, so names generated within the same second are
     * identical.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")

    fun getFileName(uri: Uri, context: Context): String {
        var result: String? = null
        // This fallback MIME type applies when the query below fails or returns no usable type
        // column.
        var resultMimeType: String = getMimeTypeFromUri(context, uri)
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            var cursor: Cursor? = null
            try {
                val projection = arrayOf(OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE)
                // Either column may be absent from the result, which getColumnIndex reports as -1.
                cursor = context.contentResolver.query(uri, projection, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val cursorMimeType = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
                    if (displayNameIndex != -1) {
                        result = cursor.getString(displayNameIndex)
                    }

                    if (cursorMimeType != -1 && !cursor.isNull(cursorMimeType)) {
                        resultMimeType = cursor.getString(cursorMimeType)
                    }
                }
            } catch (e: Exception) {
                //DO NOTHING
            } finally {
                cursor?.close()
            }
        }

        // The type is normalized before it drives the extension lookups below.
        if (MimeTypes.JPEG_INVALID == resultMimeType) {
            resultMimeType = MimeTypes.JPEG
        }

        // A null or empty display name falls through to a generated name.
        return result.takeIf { !it.isNullOrEmpty() }
            ?.let { appendDefaultExtensionIfMissing(it, resultMimeType) }
            ?: getDefaultFileName(resultMimeType)
    }

    val newImageFileName: String
        get() = "$newFileName.jpeg"

    /**
     * Returns the text after the last dot of the last path segment, keeping its case. "a.b.PNG"
     * gives "PNG"; no dot or no segment gives "".
     */
    fun getExtensionFromUri(uri: Uri): String {
        var ext = ""
        uri.lastPathSegment?.let { fileName ->
            val dotPos = fileName.lastIndexOf('.')
            if (dotPos >= 0) {
                ext = fileName.substring(dotPos + 1)
            }
        }
        return ext
    }

    fun isImage(uri: Uri): Boolean {
        val extension = getExtensionFromUri(uri)
        return IMAGES.contains(extension)
    }

    private val newFileName: String
        get() = "file_" + dateFormat.format(Date())

    private fun getDefaultFileName(mimeType: String): String {
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // If the MIME type maps to no extension, the generated name has none.
        return appendExtension(newFileName, ext)
    }

    private fun appendExtension(name: String, ext: String?): String {
        return if (ext.isNullOrEmpty()) name else "$name.$ext"
    }

    /**
     * Keeps the name when MimeTypeMap recognises its extension case-insensitively. Otherwise it
     * appends the MIME type's extension, so "scan" with image/png becomes "scan.png", and
     * "scan.v2" becomes "scan.v2.png".
     */
    private fun appendDefaultExtensionIfMissing(fileName: String, mimeType: String): String {
        val ext = getFileExtension(fileName)
        if (ext.isNotEmpty() && MimeTypeMap.getSingleton().hasExtension(ext.lowercase(Locale.getDefault()))) {
            return fileName
        }

        return appendExtension(
            fileName,
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        )
    }

    private fun getFileExtension(fullName: String): String {
        // Taking only the last path component keeps dots in directory names from being read as the
        // extension.
        val fileName = File(fullName).name
        val dotIndex = fileName.lastIndexOf('.')
        return if (dotIndex == -1) "" else fileName.substring(dotIndex + 1)
    }

    /**
     * Content Uris ask the resolver; other schemes map the lowercased extension. Either way an
     * unknown type becomes application/octet-stream.
     */
    fun getMimeTypeFromUri(context: Context, uri: Uri): String {
        return (if (ContentResolver.SCHEME_CONTENT == uri.scheme) context.contentResolver.getType(uri)
        else MimeTypes.fromExtension(getExtensionFromUri(uri))) ?: MimeTypes.BINARY
    }

    private object MimeTypes {
        const val JPEG = "image/jpeg"
        const val JPEG_INVALID = "image/jpg"
        const val BINARY = "application/octet-stream"
        fun fromExtension(extension: String): String? =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))
    }
}

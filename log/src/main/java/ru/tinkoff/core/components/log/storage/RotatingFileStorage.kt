/*
 * Keeps serialized log entries in numbered files named "<index>-<suffix>" in one directory, and
 * changes a file's state only by renaming it. add appends to the highest-index unread file while
 * it stays under the size limit, and otherwise starts a file one index above every existing file.
 * acquireUnreadForReporting renames all unread files to work and returns their entries in one
 * envelope, which markReported or markUnreported later renames by file name. cleanup deletes the
 * oldest read file, or the oldest file of any state when none is read, and add keeps calling it
 * while the policy asks for space. Every public method is synchronized on the instance.
 */
package ru.tinkoff.core.components.log.storage

import java.io.File
import java.io.IOException

import ru.tinkoff.core.components.log.LogEntry

class RotatingFileStorage(
    override val cleanupPolicy: CleanupPolicy<FileStorage>,
    private val workingDirectory: File,
    private val fileSizeLimit: Long,
    private val logEntryBytesAdapter: LogEntryBytesAdapter
) : FileStorage {

    /**
     * "u" - Файл с записями, которые еще не были отправлены
     * "r" - Файл с записями, которые уже были отправлены
     * "w" - Файл с записями, которые находятся в процессе отправки
     **/

    /**
     * Creates the directory and returns files left in work ("w") by an interrupted report to
     * unread, so they are reported again.
     */
    @Synchronized
    override fun init() {
        workingDirectory.mkdirs()
        listWorkingDirFiles()
            .filter { it.name.endsWith(NAME_SUFFIX_WORK) }
            .forEach { it.renameTo(File(workingDirectory, "${fileNameIndex(it)}-$NAME_SUFFIX_UNREAD")) }
    }

    /**
     * One writer never gives two files the same index; two writers on one directory do, e.g. an
     * entry appended to "5-u" after the other writer moved it to "5-w".
     */
    @Synchronized
    override fun checkState() {
        val indices = listWorkingDirFiles().map { fileNameIndex(it) }
        if (indices.size != indices.toSet().size) {
            throw ConcurrentDirWriteException("Storage directory $workingDirectory is written concurrently")
        }
    }

    @Synchronized
    override fun usedSpaceBytes(): Long {
        return listWorkingDirFiles()
            .fold(0L) { acc, file -> acc + file.length() }
    }

    @Synchronized
    override fun add(entry: LogEntry) {
        try {
            val logEntryBytes = logEntryBytesAdapter.serialize(entry)
            var files = listWorkingDirFiles()
            // The loop stops once the directory is empty, so cleanup never runs on no files; each
            // pass deletes one file until the policy accepts logEntryBytes.size more bytes.
            while (files.isNotEmpty() && cleanupPolicy.isCleanupNeeded(this, logEntryBytes.size)) {
                cleanup()
                files = listWorkingDirFiles()
            }

            val unreadFiles = files
                .filter { it.name.endsWith(NAME_SUFFIX_UNREAD) }
                .sortedBy { fileNameIndex(it) }
            val mostRecentFile = unreadFiles.lastOrNull()

            // The check is strict: with a limit of 100, a 60-byte file takes a 39-byte entry, but
            // a 40-byte entry goes to a new file; an entry larger than the limit still gets a file
            // of its own.
            val currentFile = if (mostRecentFile != null &&
                                  mostRecentFile.length() + logEntryBytes.size < fileSizeLimit
            ) {
                mostRecentFile
            } else {
                // The index comes from all files, not only unread ones, so a new file never takes
                // the index of a work or read file.
                File(workingDirectory, "${getNewFileIndex(files)}-$NAME_SUFFIX_UNREAD")
            }

            currentFile.appendBytes(logEntryBytes)
        } catch (exception: IOException) {
            throw StorageException("An exception was thrown during log write!", exception)
        }
    }

    private fun getNewFileIndex(files: Array<File>): Int {
        if (files.isEmpty()) {
            return 1
        }
        // files is not empty here, so maxOrNull is never null; with files 3-r and 7-w the new
        // index is 8.
        val maxIndex = checkNotNull(files.map { fileNameIndex(it) }.maxOrNull())
        return maxIndex + 1
    }

    private fun listWorkingDirFiles(): Array<File> {
        // listFiles returns null when the directory is missing or unreadable, and that counts as
        // empty.
        return workingDirectory.listFiles() ?: arrayOf()
    }

    @Synchronized
    override fun markReported(envelope: LogStorageEnvelope) {
        changeSuffix(
            envelope = envelope,
            suffix = NAME_SUFFIX_READ
        )
    }

    @Synchronized
    override fun markUnreported(envelope: LogStorageEnvelope) {
        changeSuffix(
            envelope = envelope,
            suffix = NAME_SUFFIX_UNREAD
        )
    }

    private fun changeSuffix(envelope: LogStorageEnvelope, suffix: String) {
        try {
            // Only envelopes from acquireUnreadForReporting carry sourceFiles; any other envelope
            // type throws ClassCastException, not StorageException.
            val filesEnvelope = envelope as RotatingFileStorageEnvelope
            val filesNames = filesEnvelope.sourceFiles.map { file -> file.name }
            // Files are matched by the work names recorded at acquisition, so a file renamed since
            // then (for example, back to unread by init) is skipped.
            listWorkingDirFiles()
                .filter { filesNames.contains(it.name) }
                .forEach { file ->
                    val newFile = File(workingDirectory, "${fileNameIndex(file)}-$suffix")
                    file.renameTo(newFile)
                }
        } catch (exception: IOException) {
            throw StorageException("An exception was thrown during entries status change!", exception)
        }
    }

    @Synchronized
    override fun acquireUnreadForReporting(): LogStorageEnvelope {
        try {
            val sourceFiles = mutableSetOf<File>()
            return listWorkingDirFiles()
                .filter { it.name.endsWith(NAME_SUFFIX_UNREAD) }
                .sortedBy { fileNameIndex(it) }
                .map {
                    // Renaming to work before reading keeps add from appending to these files,
                    // because add only picks unread files.
                    val newFile = File(workingDirectory, "${fileNameIndex(it)}-$NAME_SUFFIX_WORK")
                    it.renameTo(newFile)
                    sourceFiles.add(newFile)
                    newFile
                }
                .map {
                    // Each file is read whole and deserialized as one batch; flatten joins the
                    // batches in index order, so 2-u comes before 10-u.
                    it.inputStream().buffered().use { stream -> stream.readBytes() }
                        .let { entriesBytes ->
                            logEntryBytesAdapter.deserialize(entriesBytes)
                        }
                }
                .flatten()
                .let { entries ->
                    RotatingFileStorageEnvelope(
                        entries = entries,
                        sourceFiles = sourceFiles
                    )
                }
        } catch (exception: IOException) {
            throw StorageException("An exception was thrown during entries read!", exception)
        }
    }

    @Synchronized
    override fun cleanup() {
        try {
            val files = listWorkingDirFiles().toList()
            // When no file is marked read, the oldest file of any state is dropped.
            val readFiles = files.filter { it.name.endsWith(NAME_SUFFIX_READ) }
                .ifEmpty { files }

            // The directory must not be empty; otherwise checkNotNull throws
            // IllegalStateException.
            checkNotNull(readFiles.minByOrNull { fileNameIndex(it) })
                .delete()
        } catch (exception: IOException) {
            throw StorageException("An exception was thrown during cleanup!", exception)
        }
    }

    private fun fileNameIndex(file: File): Int {
        // The index is the text before the first '-'; a name without a numeric prefix makes toInt
        // throw NumberFormatException.
        return file.name.substringBefore('-').toInt()
    }

    @Synchronized
    override fun clearAll() {
        try {
            listWorkingDirFiles().forEach {
                // deleteRecursively also removes subdirectories; the working directory itself is
                // kept.
                it.deleteRecursively()
            }
        } catch (exception: IOException) {
            throw StorageException("Exception was thrown during clearAll method call", exception)
        }
    }

    companion object {
        const val NAME_SUFFIX_UNREAD = "u"
        const val NAME_SUFFIX_READ = "r"
        const val NAME_SUFFIX_WORK = "w"
    }
}

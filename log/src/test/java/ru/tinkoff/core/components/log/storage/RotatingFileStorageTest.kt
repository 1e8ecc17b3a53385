/*
 * Tests how entries rotate through numbered files whose suffix tracks state (-u, -w while taken
 * for reporting, -r reported), how the oldest files are deleted under a size limit, and how init
 * and checkState handle an interrupted report and a second writer.
 */
package ru.tinkoff.core.components.log.storage

import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.tinkoff.core.components.log.LogEntry

class RotatingFileStorageTest {

    private val dir: File = Files.createTempDirectory("storage").toFile()
    /**
     * Serialized size of one entry; the rotation tests use one-character messages, so every entry
     * there has this size.
     */
    private val entrySize = LogEntryBytesAdapterImpl(Gson()).serialize(entry("0")).size

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    private fun entry(message: String) =
        LogEntry(4, "2024-01-01T00:00:00+00:00", "tag", message, null, "1.0", mapOf("k" to 1L), null)

    /**
     * The default file size holds two entries but not three, so five entries fill files of two,
     * two and one.
     */
    private fun storage(sizeLimit: Long = Long.MAX_VALUE, fileSize: Long = entrySize * 2L + 1) =
        RotatingFileStorage(SizeLimitPolicy(sizeLimit), dir, fileSize, LogEntryBytesAdapterImpl(Gson()))
            .apply { init() }

    private fun names() = dir.list().orEmpty().sortedBy { it.substringBefore('-').toInt() }

    @Test
    fun entriesRotateIntoFilesAndAreReadBackInOrder() {
        val storage = storage()
        (1..5).forEach { storage.add(entry("$it")) }

        assertEquals(listOf("1-u", "2-u", "3-u"), names())
        val envelope = storage.acquireUnreadForReporting()
        assertEquals(listOf("1", "2", "3", "4", "5"), envelope.entries.map { it.message })
        assertEquals(listOf("1-w", "2-w", "3-w"), names())

        // Added while the -w files are out, so it opens file 4 instead of joining them.
        storage.add(entry("6"))
        // Only the envelope's files become -r; 4-u stays unread and is the next to be taken.
        storage.markReported(envelope)
        assertEquals(listOf("1-r", "2-r", "3-r", "4-u"), names())
        assertEquals(listOf("6"), storage.acquireUnreadForReporting().entries.map { it.message })
    }

    @Test
    fun cleanupDeletesOldestReportedFileFirstToStayUnderTheLimit() {
        // One entry per file and room for three, so a fourth file needs a deletion; the oldest
        // reported file, 1-r, goes first.
        val storage = storage(sizeLimit = entrySize * 3L + 1, fileSize = entrySize + 1L)
        (1..2).forEach { storage.add(entry("$it")) }
        storage.markReported(storage.acquireUnreadForReporting())
        storage.add(entry("3"))

        storage.add(entry("4"))
        assertEquals(listOf("2-r", "3-u", "4-u"), names())

        storage.add(entry("5"))
        // With no reported file left, 5 and 6 push out 2-r and then the unread 3-u, oldest first.
        storage.add(entry("6"))
        assertEquals(listOf("4-u", "5-u", "6-u"), names())
        assertTrue(storage.usedSpaceBytes() < entrySize * 3L + 1)
    }

    @Test
    fun initReturnsInterruptedReportsToUnreadAndCheckStateSeesASecondWriter() {
        val first = storage()
        first.add(entry("1"))
        first.acquireUnreadForReporting()

        // A second storage's init turns the interrupted 1-w back into 1-u.
        storage()
        assertEquals(listOf("1-u"), names())

        first.acquireUnreadForReporting()
        // first has renamed 1-u to 1-w again; a new 1-u written behind it acts as a second writer,
        // which checkState must report.
        File(dir, "1-u").writeBytes(LogEntryBytesAdapterImpl(Gson()).serialize(entry("late")))
        try {
            first.checkState()
            throw AssertionError("a concurrent write was not detected")
        } catch (expected: ConcurrentDirWriteException) {
        }
    }
}

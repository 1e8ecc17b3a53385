/*
 * Drives a built logger end to end under Robolectric against a MockWebServer. Entries go to files
 * in a logs folder and then as JSON batches to /front-logs/v2/logs. The tests cover retry after a
 * failed send, re-sending listed entries after a 207, wiping on a format change, filter
 * combination, sampling, server-time stamps, sync on request and limited reports of the logger's
 * own errors. Each test gets a fresh server and a temp working dir.
 */
package ru.tinkoff.core.components.log

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.tinkoff.core.components.log.metrics.EventReporter
import ru.tinkoff.core.components.log.reporter.sage.SageAdditionalParams
import ru.tinkoff.core.components.log.settings.LoggerSPSettings
import ru.tinkoff.core.components.log.trigger.OfferTrigger

@RunWith(RobolectricTestRunner::class)
class TinkoffLoggerTest {

    private val server = MockWebServer()
    private lateinit var workingDir: File
    /**
     * The logger keeps its files in this fixed subfolder; file names end in a state suffix, -r
     * once reported.
     */
    private val logsDir get() = File(workingDir, "ru.tinkoff.core.components.logging")

    @Before
    fun setUp() {
        server.start()
        workingDir = Files.createTempDirectory("logger").toFile()
        // an installed logger: entries of the current format are on disk, so the first start keeps them
        LoggerSPSettings(RuntimeEnvironment.getApplication())
            .putLong(TinkoffLoggingDelegate.SETTINGS_KEY_LOG_VERSION, LOG_ENTRY_MODEL_VERSION.toLong())
    }

    @After
    fun tearDown() {
        server.shutdown()
        workingDir.deleteRecursively()
    }

    private fun builder() = builderWithoutWorkingDir().workingDir(workingDir)

    /**
     * A short checking interval and no silence interval let batches leave soon after logging; with
     * time sync off the server should see only batch posts, which takeBatch asserts.
     */
    private fun builderWithoutWorkingDir() = TinkoffLoggerBuilder()
        .sageParamsProvider { SageAdditionalParams("device", "1.0", "test", "35", "model", "system") }
        .useBaseUrl(server.url("/").toString())
        .useServerTimeSync(false)
        .checkingInterval(300)
        .silenceInterval(0)

    /**
     * Waits up to 10 seconds for the next request, checks it is a batch post, unzips the body if
     * it is gzip-encoded and parses it as a JSON array of entries.
     */
    private fun takeBatch(): JsonArray {
        val request = checkNotNull(server.takeRequest(10, TimeUnit.SECONDS)) { "no batch arrived" }
        assertEquals("/front-logs/v2/logs", request.path)
        val body = if (request.getHeader("Content-Encoding") == "gzip") {
            GZIPInputStream(request.body.inputStream()).readBytes().decodeToString()
        } else {
            request.body.readUtf8()
        }
        return JsonParser.parseString(body).asJsonArray
    }

    /**
     * A success reply with an empty indices list, so no entry is sent again.
     */
    private fun ok() = MockResponse().setBody("""{"indices":[]}""")

    /**
     * Sorted, so assertions do not depend on the order of entries within a batch.
     */
    private fun JsonArray.messages() = map { it.asJsonObject["message"].asString }.sorted()

    /**
     * Polls every 20 ms for up to 10 seconds, since log calls return before their entries are
     * written or sent.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    private fun storedFiles() = logsDir.listFiles().orEmpty().map { it.name }

    @Test
    fun entriesAreKeptOnDiskAndReportedAsGzipBatch() {
        server.enqueue(ok())
        val logger = builder().build(RuntimeEnvironment.getApplication())
        logger.log(3, null, "net", "first", mapOf("id" to 1))
        logger.log(5, IllegalStateException("boom"), "net", "second", null)
        waitUntil { storedFiles().isNotEmpty() }

        val batch = takeBatch()

        assertEquals(listOf("first", "second"), batch.messages())
        val byMessage = batch.associateBy { it.asJsonObject["message"].asString }.mapValues { it.value.asJsonObject }
        assertEquals("ERROR", byMessage.getValue("second")["level"].asString)
        // Params arrive as a JSON object, so the Int 1 reads back as 1.
        assertEquals(1, byMessage.getValue("first")["params"].asJsonObject["id"].asInt)
        // After the success the files are not deleted; they stay on disk, each ending in -r for
        // reported.
        waitUntil { storedFiles().isNotEmpty() && storedFiles().all { it.endsWith("-r") } }
    }

    @Test
    fun withoutAWorkingDirEntriesAreKeptInTheAppFilesDir() {
        val context = RuntimeEnvironment.getApplication()
        val appLogsDir = File(context.filesDir, "ru.tinkoff.core.components.logging")

        builderWithoutWorkingDir().checkingInterval(60_000).build(context).log(3, null, "net", "kept", null)

        waitUntil { appLogsDir.listFiles().orEmpty().isNotEmpty() }
    }

    @Test
    fun failedReportKeepsEntriesForTheNextTry() {
        // A 500 reply leaves the entry unreported, so the next check sends it again and gets the
        // 200.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(ok())
        val logger = builder().build(RuntimeEnvironment.getApplication())
        logger.log(4, null, "net", "kept", null)

        assertEquals(listOf("kept"), takeBatch().messages())
        assertEquals(listOf("kept"), takeBatch().messages())
    }

    @Test
    fun multiStatusReAddsListedEntries() {
        // The indices in a 207 reply are positions in the sent batch: entry 1 is sent again on its
        // own, and entry 0 counts as delivered.
        server.enqueue(MockResponse().setResponseCode(207).setBody("""{"indices":[1]}"""))
        server.enqueue(ok())
        val logger = builder().build(RuntimeEnvironment.getApplication())
        logger.log(3, null, "net", "delivered", null)
        logger.log(3, null, "net", "lost", null)
        waitUntil { storedFiles().isNotEmpty() }

        val first = takeBatch()
        assertEquals(listOf("delivered", "lost"), first.messages())
        // first[1] is read rather than "lost", because the batch's own order decides which entry
        // sits at index 1.
        assertEquals(listOf(first[1].asJsonObject["message"].asString), takeBatch().messages())
    }

    @Test
    fun formatVersionChangeWipesStorage() {
        val context = RuntimeEnvironment.getApplication()
        // A stored version of 2 differs from the current one, so startup must delete what is in
        // the folder.
        LoggerSPSettings(context).putLong(TinkoffLoggingDelegate.SETTINGS_KEY_LOG_VERSION, 2)
        logsDir.mkdirs()
        File(logsDir, "1-u").writeBytes(byteArrayOf(1, 2, 3))

        builder().checkingInterval(60_000).build(context)

        // The test waits for the stored version to become 3 and only then expects the folder to be
        // empty.
        waitUntil { LoggerSPSettings(context).getLong(TinkoffLoggingDelegate.SETTINGS_KEY_LOG_VERSION) == 3L }
        assertTrue(storedFiles().isEmpty())
    }

    @Test
    fun levelTagAndCustomFiltersCombine() {
        server.enqueue(ok())
        // The three filters all apply: an entry is kept only if it passes the level filter, the
        // tag filter and the custom predicate.
        val logger = builder()
            .addLevelFilter(3)
            .addTagsFilter(setOf("net"))
            .addLoggingFilter { _, _, _, msg, _ -> !msg.startsWith("secret") }
            .build(RuntimeEnvironment.getApplication())
        // Level 2 is dropped by addLevelFilter(3), "ui" by the tag filter, and "secret token" by
        // the predicate.
        logger.log(2, null, "net", "too low", null)
        logger.log(5, null, "ui", "other tag", null)
        logger.log(5, null, "net", "secret token", null)
        // Level 4, tag "net" and no "secret" prefix: the only entry that passes all three filters,
        // and so the only one sent.
        logger.log(4, null, "net", "passes", null)
        waitUntil { storedFiles().isNotEmpty() }

        assertEquals(listOf("passes"), takeBatch().messages())
    }

    @Test
    fun sampledOutLoggerSendsOneEntryPerSession() {
        val context = RuntimeEnvironment.getApplication()
        server.enqueue(ok())
        // With samplePercent(100) the session is sampled out: the entry is dropped and one notice
        // entry is sent in its place.
        val logger = builder().samplePercent(100).build(context)
        logger.log(5, null, "net", "dropped", null)

        assertEquals(listOf("This logger session is sampled out"), takeBatch().messages())
        // The sampled-out session's id is stored in settings under SETTINGS_KEY_SAMPLING_SESSION.
        waitUntil { LoggerSPSettings(context).getString("SETTINGS_KEY_SAMPLING_SESSION") == Sage.sessionId }

        // A new logger in the same session sends no second notice and stores nothing; this is
        // checked after a fixed sleep, as there is nothing to wait for.
        builder().samplePercent(100).build(context).log(5, null, "net", "dropped", null)
        Thread.sleep(500)
        assertEquals(1, server.requestCount)
        assertTrue(storedFiles().isEmpty())
    }

    @Test
    fun timestampsComeFromServerTimeOnceSynced() {
        val serverTime = 978_350_400_000L // 2001-01-01T12:00:00Z
        // The time path gets a fixed server time in milliseconds, and every other path gets ok().
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/v1/now" -> MockResponse().setBody("""{"resultCode":"OK","payload":{"milliseconds":$serverTime}}""")
                else -> ok()
            }
        }
        val logger = builder()
            .useServerTimeSync(true)
            .timeApiBaseUrl(server.url("/").toString())
            .build(RuntimeEnvironment.getApplication())
        logger.log(3, null, "net", "before sync", null)
        val entries = mutableListOf<JsonObject>()
        // Requests are taken until a batch has brought back the after-sync entry; either entry may
        // come in any batch.
        while (entries.none { it["message"].asString == "after sync" }) {
            val request = checkNotNull(server.takeRequest(10, TimeUnit.SECONDS)) { "no request arrived" }
            if (request.path == "/v1/now") {
                // The pause gives the time reply time to be applied before the second entry is
                // logged.
                Thread.sleep(200)
                logger.log(3, null, "net", "after sync", null)
            } else {
                val body = GZIPInputStream(request.body.inputStream()).readBytes().decodeToString()
                JsonParser.parseString(body).asJsonArray.mapTo(entries) { it.asJsonObject }
            }
        }
        val synced = entries.single { it["message"].asString == "after sync" }
        val local = entries.single { it["message"].asString == "before sync" }
        // A synced entry is stamped with the server time, flagged isTimeSynced and has no
        // clientTimestamp.
        assertTrue(synced["timestamp"].asString, synced["timestamp"].asString.startsWith("2001-01"))
        assertTrue(synced["params"].asJsonObject["isTimeSynced"].asBoolean)
        assertNull(synced["clientTimestamp"])
        // An unsynced entry has the local time, isTimeSynced false and a clientTimestamp field.
        assertFalse(local["params"].asJsonObject["isTimeSynced"].asBoolean)
        assertFalse(local["timestamp"].asString.startsWith("2001"))
        assertTrue(local.has("clientTimestamp"))
    }

    @Test
    fun requestSyncReportsEverythingLoggedBefore() {
        val context = RuntimeEnvironment.getApplication()
        server.enqueue(ok())
        // A trigger named "support"; requestSync with that name sends what is stored.
        val trigger = OfferTrigger.newInstance(context, "support")
        val logger = builder().customTrigger(trigger).build(context)
        repeat(3) { logger.log(3, null, "net", "entry $it", null) }
        waitUntil { storedFiles().isNotEmpty() }
        // The pause lets all three entries reach disk, since the wait above ends as soon as the
        // first file exists.
        Thread.sleep(200)

        Sage.requestSync("support")

        assertEquals(listOf("entry 0", "entry 1", "entry 2"), takeBatch().messages())
        waitUntil { storedFiles().all { it.endsWith("-r") } }
    }

    @Test
    fun ownErrorsAreReportedAtMostOnceAnHour() {
        server.enqueue(ok())
        val errors = mutableListOf<Throwable>()
        // An existing plain file is used as the working dir, so the logs folder cannot be made and
        // storing fails.
        val notADirectory = File(workingDir, "file").apply { writeText("") }
        // With the long checking interval, the only request expected is the logger's own error
        // report.
        val logger = builder()
            .workingDir(notADirectory)
            .checkingInterval(60_000)
            .eventReporter(RecordingEventReporter(errors))
            .build(RuntimeEnvironment.getApplication())

        logger.log(3, null, "net", "cannot be stored", null)
        // This request's body is plain JSON and is read without gzip.
        val request = checkNotNull(server.takeRequest(10, TimeUnit.SECONDS))
        val entry = JsonParser.parseString(request.body.readUtf8()).asJsonArray.single().asJsonObject
        assertEquals("critical SDK error", entry["message"].asString)
        assertEquals("FATAL", entry["level"].asString)
        assertEquals("mobile_core", entry["system"].asString)

        // A second failure soon after sends no request and does not reach sdkErrors a second time.
        logger.log(3, null, "net", "cannot be stored either", null)
        Thread.sleep(500)
        assertEquals(1, server.requestCount)
        assertEquals(1, errors.size)
    }

    private class RecordingEventReporter(private val errors: MutableList<Throwable>) : EventReporter {
        override fun logsSendingSuccess(batchSize: Int) = Unit
        override fun logsSendingPartlySuccess(batchSize: Int) = Unit
        override fun logsSendingError(batchSize: Int, responseCode: Int) = Unit
        override fun logsSendingErrorTimeOut(batchSize: Int) = Unit
        override fun sdkErrorsInitFail() = Unit
        override fun sdkErrors(throwable: Throwable) {
            errors.add(throwable)
        }
    }
}

/*
 * Runs a demo under Robolectric. A logger with a level filter of 3 sends to a local LogServer and
 * prints how many of four entries got through. A second logger with a "support" trigger then shows
 * requestSync sending what was logged before it.
 */
package ru.tinkoff.core.components.log.example

import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.tinkoff.core.components.log.Sage
import ru.tinkoff.core.components.log.TinkoffLoggerBuilder
import ru.tinkoff.core.components.log.reporter.sage.SageAdditionalParams
import ru.tinkoff.core.components.log.trigger.OfferTrigger
import stubs.logserver.LogServer

/**
 * The log library's example: a logger reporting to the log server stand-in on 127.0.0.1.
 * Run: mvn -pl log -am test -Dtest=LogExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class LogExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        LogServer(0).use { server ->
            fun builder() = TinkoffLoggerBuilder()
                .sageParamsProvider { SageAdditionalParams("device-1", "1.0.0", "example", "15", "robolectric", "example") }
                .useBaseUrl(server.baseUrl())
                .timeApiBaseUrl(server.baseUrl())
                .workingDir(Files.createTempDirectory("log-example").toFile())
                .checkingInterval(500)
                .silenceInterval(0)
                .addLevelFilter(3)

            val logger = builder().build(context)
            Thread.sleep(500) // the first start checks the storage format before entries are kept
            // Level 2 is below the filter, so three of the four entries are kept.
            logger.log(2, null, "example", "debug entry, below the level filter", null)
            logger.log(3, null, "example", "user opened the screen", mapOf("screen" to "main"))
            logger.log(4, null, "example", "slow response", mapOf("ms" to 1500))
            logger.log(5, IllegalStateException("no connection"), "example", "request failed", null)
            waitFor { server.batches().isNotEmpty() }
            // Splitting on the "message" key gives one more part than there are entries, so one is
            // subtracted.
            println("example: the level filter let through ${server.batches().first().split("\"message\"").size - 1} of 4 entries")

            val trigger = OfferTrigger.newInstance(context, "support")
            val syncLogger = builder().customTrigger(trigger).build(context)
            // Waits out the second logger's startup check, then waits again below so the entry is
            // stored before the sync.
            Thread.sleep(500)
            syncLogger.log(3, null, "example", "logged before the sync request", null)
            Thread.sleep(500)
            Sage.requestSync("support")
            waitFor { server.batches().any { it.contains("logged before the sync request") } }
            println("example: Sage.requestSync(\"support\") sent the entries logged before it")
        }
    }

    /**
     * Polls every 100 ms for up to 15 seconds and fails with a message if nothing matched.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the log server got nothing" }
            Thread.sleep(100)
        }
    }
}

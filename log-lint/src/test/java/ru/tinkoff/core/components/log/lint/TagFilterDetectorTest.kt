/*
 * Runs the TagLoggingFilterUsage lint check through LintRunner: the sample gets exactly two
 * warnings, and a same-named method on an unrelated class leaves the report clean.
 */
package ru.tinkoff.core.components.log.lint

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TagFilterDetectorTest {

    @Test
    fun builderTagsFilterAndFilterConstructionAreFlagged() {
        val sample = File(javaClass.getResource("/sample/Sample.kt")!!.toURI())

        val report = LintRunner.run(listOf(sample))

        val warnings = report.lines().filter { "[TagLoggingFilterUsage" in it }
        // Passing the report as the message shows the full lint output when the count is wrong.
        assertEquals(report, 2, warnings.size)
        // The first warning is the builder call and the second the constructor call; the call on
        // Other comes next and is not flagged.
        assertTrue(warnings[0], warnings[0].endsWith("Sample.kt:11: Warning: Tag filtering is discouraged [TagLoggingFilterUsage from com.acme.android]"))
        assertTrue(warnings[1], warnings[1].endsWith("Sample.kt:12: Warning: Tag filtering is discouraged [TagLoggingFilterUsage from com.acme.android]"))
    }

    @Test
    fun anotherClassesTagsFilterIsNotFlagged() {
        // A clean report here shows that the check goes by the receiver's class, not by the method
        // name.
        val sample = File(Files.createTempDirectory("sample").toFile(), "Other.kt")
        sample.writeText(
            """
            package sample

            class Filters {
                fun addTagsFilter(tags: Set<String>) = tags
            }

            fun configure() = Filters().addTagsFilter(setOf("a"))
            """.trimIndent()
        )

        val report = LintRunner.run(listOf(sample))

        assertTrue(report, report.contains("No issues found"))
    }
}

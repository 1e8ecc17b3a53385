package ru.tinkoff.core.components.log.lint

import com.android.tools.lint.Main
import java.io.File
import java.nio.file.Files
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import ru.tinkoff.core.components.log.TinkoffLoggerBuilder

/**
 * Runs lint's command-line runner with this module's registry over the given Kotlin sources, which
 * resolve against the real logger classes, and returns the text report.
 */
object LintRunner {

    fun run(sources: List<File>): String {
        // Each run gets a fresh temp directory for the project file, the report and any packed
        // jars.
        val dir = Files.createTempDirectory("lint").toFile()
        val report = File(dir, "report.txt")
        val project = File(dir, "project.xml")
        // The lint-checks jar provides the registry; the classpath jar lets the sources resolve
        // the builder and TagLoggingFilter, which the owner check needs.
        project.writeText(
            """
            <project>
                <module name="sample" android="false" library="false">
                    <lint-checks jar="${jarOf(TinkoffLoggerLintRegistry::class.java, dir)}" />
                    <classpath jar="${jarOf(TinkoffLoggerBuilder::class.java, dir)}" />
                    ${sources.joinToString("\n") { "<src file=\"${it.absolutePath}\" />" }}
                </module>
            </project>
            """.trimIndent()
        )
        // --check limits the run to this one issue, and --quiet suppresses progress output.
        Main().run(arrayOf("--project", project.path, "--check", "TagLoggingFilterUsage", "--text", report.path, "--quiet"))
        return report.readText()
    }

    /** The jar a class comes from; classes still in a build folder are packed into one first. */
    private fun jarOf(type: Class<*>, dir: File): File {
        val location = File(type.protectionDomain.codeSource.location.toURI())
        // A class loaded from a jar is used as is; only a build folder gets packed.
        if (location.isFile) return location
        val jar = File(dir, type.simpleName + ".jar")
        JarOutputStream(jar.outputStream()).use { out ->
            location.walkTopDown().filter { it.isFile }.forEach { file ->
                out.putNextEntry(ZipEntry(file.relativeTo(location).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(out) }
            }
        }
        return jar
    }
}

package ru.tinkoff.core.components.log.lint

import java.io.File
import org.junit.Test

/**
 * The lint check's example: lint with this registry over sample/Sample.kt, which calls the logger
 * builder's addTagsFilter, constructs a TagLoggingFilter and calls another class's addTagsFilter.
 * Run: mvn -pl log-lint -am test -Dtest=LintExample -Dsurefire.failIfNoSpecifiedTests=false
 */
class LintExample {

    @Test
    fun run() {
        // The !! fails with a NullPointerException when sample/Sample.kt is not on the test
        // classpath.
        print(LintRunner.run(listOf(File(javaClass.getResource("/sample/Sample.kt")!!.toURI()))))
    }
}

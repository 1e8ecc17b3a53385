/*
 * Flags use of tag-based log filtering as an Android Lint warning. Lint calls visitMethodCall for
 * each call named addTagsFilter and visitConstructor for each construction of TagLoggingFilter.
 * Both paths report the same TAG_FILTER_USAGE issue from the companion object, anchored at the
 * call expression.
 */
package ru.tinkoff.core.components.log.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.intellij.psi.PsiMethod
import org.jetbrains.uast.UCallExpression

class TagFilterDetector : Detector(), SourceCodeScanner {

    override fun getApplicableMethodNames(): List<String> = listOf("addTagsFilter")

    override fun getApplicableConstructorTypes(): List<String> =
        listOf("ru.tinkoff.core.components.log.filter.TagLoggingFilter")

    /**
     * Matching happens only by method name, so the class check drops addTagsFilter calls declared
     * on any type other than TinkoffLoggerBuilder.
     */
    override fun visitMethodCall(context: JavaContext, node: UCallExpression, method: PsiMethod) {
        if (context.evaluator.isMemberInClass(
                method, "ru.tinkoff.core.components.log.TinkoffLoggerBuilder"
            )
        ) {
            context.report(TAG_FILTER_USAGE, node, context.getLocation(node), DESCRIPTION)
        }
    }

    override fun visitConstructor(
        context: JavaContext, node: UCallExpression, constructor: PsiMethod
    ) {
        // No extra check is needed here because getApplicableConstructorTypes already limits these
        // calls to TagLoggingFilter.
        context.report(TAG_FILTER_USAGE, node, context.getLocation(node), DESCRIPTION)
    }

    companion object Issues {
        private const val DESCRIPTION = "Tag filtering is discouraged"
        private const val EXPLANATION = "Using TagLoggingFilter usually disables sending other teams logs."
        /**
         * The issue is exposed as a static field and is listed by the registry. It has priority 6
         * on Lint's 1–10 scale and is scanned per Java or Kotlin source file.
         */
        @JvmField
        val TAG_FILTER_USAGE = Issue.create(
            "TagLoggingFilterUsage",
            "Using TagLoggingFilter is considered a bad practice.",
            EXPLANATION,
            Category.PRODUCTIVITY,
            6,
            Severity.WARNING,
            Implementation(
                TagFilterDetector::class.java,
                Scope.JAVA_FILE_SCOPE
            )
        )
    }
}

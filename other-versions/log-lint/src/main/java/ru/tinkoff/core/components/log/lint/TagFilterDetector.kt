/*
 * Flags two uses of tag filtering as lint warnings: calls to addTagsFilter declared in
 * TinkoffLoggerBuilder, and any construction of TagLoggingFilter. Lint routes matching calls to
 * visitMethodCall and matching constructor calls to visitConstructor. Both report TAG_FILTER_USAGE
 * at the call's location with the same message.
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

    /**
     * Matching here is by simple name, so a method named addTagsFilter on any class reaches
     * visitMethodCall.
     */
    override fun getApplicableMethodNames(): List<String> = listOf("addTagsFilter")

    override fun getApplicableConstructorTypes(): List<String> =
        listOf("ru.tinkoff.core.components.log.filter.TagLoggingFilter")

    override fun visitMethodCall(context: JavaContext, node: UCallExpression, method: PsiMethod) {
        // Narrows the name match to the builder's own method, so same-named methods on other
        // classes are skipped.
        if (context.evaluator.isMemberInClass(method, "ru.tinkoff.core.components.log.TinkoffLoggerBuilder")) {
            context.report(
                issue = TAG_FILTER_USAGE,
                scope = node,
                location = context.getLocation(node),
                message = "Tag filtering is discouraged"
            )
        }
    }

    /**
     * Needs no further check, since lint only calls this for constructors of the type listed
     * above.
     */
    override fun visitConstructor(context: JavaContext, node: UCallExpression, constructor: PsiMethod) {
        context.report(
            issue = TAG_FILTER_USAGE,
            scope = node,
            location = context.getLocation(node),
            message = "Tag filtering is discouraged"
        )
    }

    companion object Issues {
        /**
         * Exposed as a static field, so the registry and both report calls use this one Issue
         * instance.
         */
        @JvmField
        val TAG_FILTER_USAGE = Issue.create(
            id = "TagLoggingFilterUsage",
            briefDescription = "Using TagLoggingFilter is considered a bad practice.",
            explanation = "Using TagLoggingFilter usually disables sending other teams logs.",
            category = Category.PRODUCTIVITY,
            priority = 6,
            severity = Severity.WARNING,
            implementation = Implementation(
                TagFilterDetector::class.java,
                Scope.JAVA_FILE_SCOPE
            )
        )
    }
}

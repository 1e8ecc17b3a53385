/*
 * Lists the single issue lint runs from this module, and reports lint API level 8 for both api and
 * minApi.
 */
package ru.tinkoff.core.components.log.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.detector.api.Issue

class TinkoffLoggerLintRegistry : IssueRegistry() {
    override val issues: List<Issue>
        get() = listOf(TagFilterDetector.TAG_FILTER_USAGE)

    override val minApi: Int
        get() = 8

    override val api: Int
        get() = 8
}

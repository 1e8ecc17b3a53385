/*
 * Registers the tag-filter issue so Lint runs TagFilterDetector. api and minApi both declare Lint
 * API level 8 as the built and lowest accepted level.
 */
package ru.tinkoff.core.components.log.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.Issue

class TinkoffLoggerLintRegistry : IssueRegistry() {

    override val issues: List<Issue> = listOf(TagFilterDetector.TAG_FILTER_USAGE)

    override val minApi: Int = 8

    override val api: Int = 8

    override val vendor: Vendor = Vendor(
        vendorName = "Acme",
        identifier = "com.acme.android"
    )
}

/*
 * Outcome of a report: success, failure, or partial with indices.
 */
package ru.tinkoff.core.components.log.reporter

sealed class ReportResult {
    object Success : ReportResult()
    object Fail : ReportResult()
    data class Partly(val indices: List<Int>) : ReportResult()
}

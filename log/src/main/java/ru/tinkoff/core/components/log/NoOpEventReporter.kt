/*
 * Metric reporter that discards every metric description and value it receives.
 */
package ru.tinkoff.core.components.log

import ru.tinkoff.core.components.log.metrics.MetricDescription

internal object NoOpEventReporter : (MetricDescription, Any?) -> Unit {
    override fun invoke(p1: MetricDescription, p2: Any?) = Unit
}

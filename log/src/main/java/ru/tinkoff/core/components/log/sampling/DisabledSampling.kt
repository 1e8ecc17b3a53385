/*
 * Sampling that never drops entries and supplies no sample value.
 */
package ru.tinkoff.core.components.log.sampling

internal class DisabledSampling : Sampling {

    override val sampleValueProvider: () -> String? = { null }

    override fun isSampledOut(): Boolean = false
}

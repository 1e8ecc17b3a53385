package ru.tinkoff.core.components.log.sampling

/**
 * Unsigned 32 bit hash of a sample value.
 */
internal typealias Hash = UInt

/**
 * Interface for sample value distribution decision.
 */
internal interface Sampling {

    /**
     * Supplies the value the decision is made from; null means there is nothing to hash.
     */
    val sampleValueProvider: () -> String?

    fun isSampledOut(): Boolean
}

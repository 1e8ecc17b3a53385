package ru.tinkoff.core.components.log.sampling

import androidx.annotation.VisibleForTesting
import org.apache.commons.codec.digest.MurmurHash3

/**
 * Class for sample value distribution decision based on MurmurHash3 algorithm.
 * MurmurHash efficiently uniformly distributes a string of text within a 32 bit
 * unsigned value.
 *
 * @param samplePercent  The sample percentage. The decision whether a tracked value
 *                            should be sampled out is based on this sample percentage.
 *
 * @param sampleValueProvider   Provides the sample value which will be projected on a predefined range.
 */
internal class MurmurHashSampling(
    private val samplePercent: Int,
    override val sampleValueProvider: () -> String?
) : Sampling {

    /**
     * @return true - if a value should be sampled out (dropped), false
     * otherwise(not dropped)
     */
    override fun isSampledOut() =
        isSampleOut(
            distribution = inputToSamplePercentRange(sampleValueProvider()?.toByteArray()),
            samplePercent = samplePercent
        )

    companion object {

        // Upper bound of the percent range that hash values are projected onto.
        private const val PERCENT_RANGE_MAX_VALUE = 100.0
        private const val MURMURHASH_SEED = 2011
        private const val MURMURHASH_OFFSET = 0

        @VisibleForTesting
        internal fun murmurHash(input: ByteArray): Hash =
            MurmurHash3.hash32x86(input, MURMURHASH_OFFSET, input.size, MURMURHASH_SEED).toUInt()

        @VisibleForTesting
        internal fun convertToSamplePercentRange(value: Double?, maxValue: Double): Double {
            // A missing sample value maps to 100, which is never below a percent up to 100, so
            // such entries are kept.
            if (value == null) return PERCENT_RANGE_MAX_VALUE
            // Dividing by maxValue + 1 keeps the result below 100; for example, a hash of
            // 2147483648 gives about 50.0.
            return (value / (maxValue + 1)) * PERCENT_RANGE_MAX_VALUE
        }

        // The full unsigned 32 bit range is the divisor, so every hash lands in [0, 100).
        @VisibleForTesting
        internal fun convertHashToSamplePercentRange(hash: Hash?): Double =
            convertToSamplePercentRange(hash?.toDouble(), UInt.MAX_VALUE.toDouble())

        @VisibleForTesting
        internal fun inputToSamplePercentRange(input: ByteArray?): Double =
            convertHashToSamplePercentRange(input?.let { murmurHash(it) })

        @VisibleForTesting
        internal fun isSampleOut(distribution: Double, samplePercent: Int) = distribution < samplePercent
    }
}

/*
 * Runs one wrapper certificate update for each requested DS entry, each in its own coroutine
 * launched in the receiver scope, and stores the certificate count each one reports in a map keyed
 * by that update.
 */
package ru.tinkoff.core.components.threedswrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.collectCertUpdates(
    wrapper: ThreeDSWrapper,
    certsUpdate: List<ThreeDSWrapper.DsCertsUpdate>
): Map<ThreeDSWrapper.DsCertsUpdate, Int> {
    val result = mutableMapOf<ThreeDSWrapper.DsCertsUpdate, Int>()
    certsUpdate.forEach {
        // launch simultaneously
        launch {
            val certsCount =
                wrapper.updateCert(
                    dsId = it.dsId,
                    type = it.certType,
                    url = it.certUrl
                )
            result[it] = certsCount
        }
    }
    return result
}

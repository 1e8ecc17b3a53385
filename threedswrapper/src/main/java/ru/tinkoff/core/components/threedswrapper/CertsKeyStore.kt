/*
 * Parses the DS and CA certificate files named by each embedded-certs entry from the app's assets
 * as X.509, once at construction, keeping one record per entry, and answers later lookups by DS id
 * from that list.
 */
package ru.tinkoff.core.components.threedswrapper

import android.content.Context
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class CertsKeyStore(
    context: Context,
    embeddedCertsInfo: List<ThreeDSWrapper.EmbeddedCertsInfo>
) {

    data class EmbeddedCerts(
        val dsId: String,
        val dsCert: X509Certificate?,
        val caCert: X509Certificate?
    )

    val embeddedCerts: List<EmbeddedCerts>

    init {
        with(context.assets) {
            val cf = CertificateFactory.getInstance("X.509")
            embeddedCerts = embeddedCertsInfo.map {
                EmbeddedCerts(
                    dsId = it.dsId,
                    dsCert = it.dsCertFileName?.let { cert ->
                        open(cert).use { stream -> cf.generateCertificate(stream) } as X509Certificate
                    },
                    caCert = it.caCertFileName?.let { cert ->
                        open(cert).use { stream -> cf.generateCertificate(stream) } as X509Certificate
                    }
                )
            }
        }
    }

    /**
     * Returns the first entry matching the id, so later duplicates are ignored; an unknown id
     * gives null.
     */
    @Suppress("unused")
    fun getDsCertificate(dsId: String): X509Certificate? =
        embeddedCerts.firstOrNull { it.dsId == dsId }?.dsCert

    @Suppress("unused")
    fun getCaCertificate(dsId: String): X509Certificate? =
        embeddedCerts.firstOrNull { it.dsId == dsId }?.caCert

}

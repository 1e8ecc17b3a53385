package ru.tinkoff.core.components.threedswrapper

import com.emvco3ds.sdk.spec.Transaction
import java.net.URL
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Wrapper around the 3-D Secure SDK: keeps the DS and CA certificates fetched by updates, per dsId
 * and type.
 */
class ThreeDSWrapper {

    enum class CertType { DS, CA }

    data class DsCertsUpdate(val dsId: String, val certType: CertType, val certUrl: String)

    data class EmbeddedCertsInfo(val dsId: String, val dsCertFileName: String?, val caCertFileName: String?)

    /**
     * Keyed by dsId and type, so the DS and CA certificates of one dsId are kept apart.
     */
    private val updatedCerts = ConcurrentHashMap<Pair<String, CertType>, List<X509Certificate>>()

    /**
     * Certificates of the last update of this dsId and type, or null before any.
     */
    fun getUpdatedCerts(dsId: String, type: CertType): List<X509Certificate>? = updatedCerts[dsId to type]

    /**
     * Fetches the certificate file at url and keeps its X.509 certificates for dsId and type.
     * An error answer or an unreadable file throws, and the kept certificates stay as they were.
     *
     * @return how many certificates the file held.
     */
    suspend fun updateCert(dsId: String, type: CertType, url: String): Int = withContext(Dispatchers.IO) {
        // Every certificate in the body is read, so a PEM file with two concatenated certificates
        // yields two. An HTTP error status throws IOException here.
        val certs = URL(url).openStream().use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificates(stream).map { it as X509Certificate }
        }
        // Replaces the whole earlier list instead of adding to it.
        updatedCerts[dsId to type] = certs
        certs.size
    }

    /**
     * Runs all updates concurrently and returns the count of each once every update has finished;
     * the first failed update cancels the others and is thrown.
     */
    fun updateCerts(certsUpdate: List<DsCertsUpdate>): Map<DsCertsUpdate, Int> = runBlocking {
        // runBlocking returns only after every launched update has finished, which completes the
        // map. It blocks the calling thread meanwhile.
        collectCertUpdates(this@ThreeDSWrapper, certsUpdate)
    }

    companion object {

        /**
         * Closes the transaction; a failure to close is swallowed.
         */
        fun closeSafe(transaction: Transaction) {
            try {
                transaction.close()
            } catch (ignored: Exception) {
            }
        }
    }
}

/*
 * Checks the 3-D Secure helpers under Robolectric, which supplies the application with its assets
 * ds.pem and ca.pem and an Activity for the dialog. The tests cover lookups in the embedded
 * certificate store, certificate updates served by a MockWebServer, an update whose URL answers an
 * error, and the challenge receiver adapter's error handling. Each test gets its own server, shut
 * down after it.
 */
package ru.tinkoff.core.components.threedswrapper

import android.app.Activity
import android.app.ProgressDialog
import com.emvco3ds.sdk.spec.Transaction
import java.io.IOException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.tinkoff.core.components.threedswrapper.ThreeDSWrapper.CertType
import ru.tinkoff.core.components.threedswrapper.ThreeDSWrapper.DsCertsUpdate

@RunWith(RobolectricTestRunner::class)
class ThreeDSWrapperTest {

    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Reads a whole asset as bytes and closes its stream.
     */
    private fun asset(name: String) = RuntimeEnvironment.getApplication().assets.open(name).use { it.readBytes() }

    @Test
    fun embeddedCertificatesAreFoundByDsId() {
        val store = CertsKeyStore(
            RuntimeEnvironment.getApplication(),
            listOf(
                ThreeDSWrapper.EmbeddedCertsInfo("ds-1", "ds.pem", "ca.pem"),
                ThreeDSWrapper.EmbeddedCertsInfo("ds-2", "ca.pem", null)
            )
        )

        assertEquals("CN=Test ds certificate", store.getDsCertificate("ds-1")?.subjectX500Principal?.name)
        assertEquals("CN=Test ca certificate", store.getCaCertificate("ds-1")?.subjectX500Principal?.name)
        // ds-2 names ca.pem as its DS file and no CA file, so its DS lookup yields the CA subject
        // and its CA lookup null; an unknown dsId gives null too.
        assertEquals("CN=Test ca certificate", store.getDsCertificate("ds-2")?.subjectX500Principal?.name)
        assertNull(store.getCaCertificate("ds-2"))
        assertNull(store.getDsCertificate("unknown"))
    }

    @Test
    fun certificateUpdatesRunConcurrentlyAndCountTheirCertificates() {
        server.dispatcher = object : Dispatcher() {
            // Each answer is held back 1000 ms; any other path gets 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/chain.pem" -> MockResponse().setBody(String(asset("ds.pem") + asset("ca.pem"))).setBodyDelay(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
                "/ca.pem" -> MockResponse().setBody(String(asset("ca.pem"))).setBodyDelay(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
                else -> MockResponse().setResponseCode(404)
            }
        }
        val wrapper = ThreeDSWrapper()
        val chain = DsCertsUpdate("ds-1", CertType.DS, server.url("/chain.pem").toString())
        val ca = DsCertsUpdate("ds-2", CertType.CA, server.url("/ca.pem").toString())

        val started = System.currentTimeMillis()
        val counts = wrapper.updateCerts(listOf(chain, ca))

        // The chain body holds two PEM certificates back to back and the CA body one, so the
        // counts are 2 and 1, keyed by the update itself.
        assertEquals(mapOf(chain to 2, ca to 1), counts)
        // Run one after the other, the two delayed answers would take at least 2000 ms, so under
        // 1900 ms shows they overlapped.
        assertTrue(System.currentTimeMillis() - started < 1900)
        assertEquals("CN=Test ca certificate", wrapper.getUpdatedCerts("ds-2", CertType.CA)?.single()?.subjectX500Principal?.name)
        // Certificates are kept per dsId and type, so the CA update of ds-2 leaves its DS entry
        // empty.
        assertNull(wrapper.getUpdatedCerts("ds-2", CertType.DS))
    }

    @Test(expected = IOException::class)
    fun anUpdateWhoseUrlAnswersAnErrorFailsTheUpdate() {
        // A 500 answer makes URL.openStream throw IOException, which must reach the caller of
        // updateCerts.
        server.enqueue(MockResponse().setResponseCode(500))

        ThreeDSWrapper().updateCerts(listOf(DsCertsUpdate("ds-1", CertType.DS, server.url("/ds.pem").toString())))
    }

    @Test
    fun protocolErrorDismissesTheDialogAndClosesTheTransactionEvenWhenCloseThrows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = ProgressDialog(activity).apply { show() }
        var closed = 0
        val transaction = object : Transaction {
            override fun close() {
                closed++
                throw IllegalStateException("already closed")
            }
        }

        ChallengeStatusReceiverAdapter(transaction, dialog).protocolError(null)

        assertFalse(dialog.isShowing)
        // close was called once even though it threw.
        assertEquals(1, closed)
    }

    @Test
    fun runtimeErrorWithoutDialogOrTransactionDoesNothing() {
        // Passes as long as nothing throws with a null transaction, dialog and event.
        ChallengeStatusReceiverAdapter(null, null).runtimeError(null)
    }
}

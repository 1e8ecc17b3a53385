/*
 * Prints, rather than asserts, what the 3-D Secure helpers give in three steps: certificates
 * looked up in the embedded store, certificate updates fetched from a local mock server, and a
 * protocol error handed to the challenge receiver adapter. The steps share only the application
 * context, whose assets ds.pem and ca.pem feed both the store and the server's answers. The run
 * fails only if an exception escapes.
 */
package ru.tinkoff.core.components.threedswrapper

import android.app.Activity
import android.app.ProgressDialog
import com.emvco3ds.sdk.spec.Transaction
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.tinkoff.core.components.threedswrapper.ThreeDSWrapper.CertType
import ru.tinkoff.core.components.threedswrapper.ThreeDSWrapper.DsCertsUpdate

/**
 * The 3-D Secure helpers' example: embedded certificates, updates from 127.0.0.1 and a challenge
 * protocol error.
 * Run: mvn -pl threedswrapper -am test -Dtest=ThreeDSExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ThreeDSExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val store = CertsKeyStore(context, listOf(ThreeDSWrapper.EmbeddedCertsInfo("A000000003", "ds.pem", "ca.pem")))
        println("embedded DS certificate of A000000003: ${store.getDsCertificate("A000000003")?.subjectX500Principal}")
        println("embedded CA certificate of A000000003: ${store.getCaCertificate("A000000003")?.subjectX500Principal}")
        // A000000004 has no embedded entry, so this lookup prints null.
        println("embedded DS certificate of A000000004: ${store.getDsCertificate("A000000004")}")

        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Any path but /chain.pem gets ca.pem alone, so the chain update should count
                    // 2 certificates and the CA update 1; the bodies are the PEM files joined back
                    // to back.
                    val files = if (request.path == "/chain.pem") listOf("ds.pem", "ca.pem") else listOf("ca.pem")
                    return MockResponse().setBody(files.joinToString("") { name -> context.assets.open(name).use { String(it.readBytes()) } })
                }
            }
            val updates = listOf(
                DsCertsUpdate("A000000003", CertType.DS, "http://127.0.0.1:${server.port}/chain.pem"),
                DsCertsUpdate("A000000004", CertType.CA, "http://127.0.0.1:${server.port}/ca.pem")
            )
            // updateCerts blocks until both fetches finish, while use still keeps the server up.
            ThreeDSWrapper().updateCerts(updates).forEach { (update, count) ->
                println("update ${update.dsId} ${update.certType} from ${update.certUrl}: $count certificate(s)")
            }
        }

        val dialog = ProgressDialog(Robolectric.buildActivity(Activity::class.java).setup().get()).apply { show() }
        val transaction = object : Transaction {
            override fun close() {
                println("transaction closed, then close throws")
                throw IllegalStateException("close failed")
            }
        }
        // The close throws, so the line after shows whether the adapter still dismissed the
        // dialog.
        ChallengeStatusReceiverAdapter(transaction, dialog).protocolError(null)
        println("after the protocol error the progress dialog is showing: ${dialog.isShowing}")
    }
}

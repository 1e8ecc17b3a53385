/*
 * Implements the 3DS challenge callbacks with no-op completion, cancel and timeout, while protocol
 * and runtime errors dismiss the progress dialog and close the transaction through the wrapper; it
 * is open so subclasses can override single callbacks.
 */
package ru.tinkoff.core.components.threedswrapper

import android.app.ProgressDialog
import com.emvco3ds.sdk.spec.ChallengeStatusReceiver
import com.emvco3ds.sdk.spec.CompletionEvent
import com.emvco3ds.sdk.spec.ProtocolErrorEvent
import com.emvco3ds.sdk.spec.RuntimeErrorEvent
import com.emvco3ds.sdk.spec.Transaction

open class ChallengeStatusReceiverAdapter(
    val transaction: Transaction?,
    val progressDialog: ProgressDialog?
) : ChallengeStatusReceiver {
    override fun completed(event: CompletionEvent?) = Unit

    override fun cancelled() = Unit

    override fun timedout() = Unit

    /**
     * A null dialog or transaction skips that step.
     */
    override fun protocolError(event: ProtocolErrorEvent?) {
        progressDialog?.dismiss()
        transaction?.let { ThreeDSWrapper.closeSafe(it) }
    }

    override fun runtimeError(event: RuntimeErrorEvent?) {
        progressDialog?.dismiss()
        transaction?.let { ThreeDSWrapper.closeSafe(it) }
    }
}

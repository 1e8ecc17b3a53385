/*
 * Stand-in for the 3-D Secure SDK spec (com.emvco3ds.sdk.spec), which no registry serves: only the
 * members that the 3-D Secure helpers call.
 */
package com.emvco3ds.sdk.spec;

/** Receives the outcome of a challenge. */
public interface ChallengeStatusReceiver {

    void completed(CompletionEvent event);

    void cancelled();

    void timedout();

    void protocolError(ProtocolErrorEvent event);

    void runtimeError(RuntimeErrorEvent event);
}

/*
 * Stand-in for the 3-D Secure SDK spec (com.emvco3ds.sdk.spec), which no registry serves: only the
 * members that the 3-D Secure helpers call.
 */
package com.emvco3ds.sdk.spec;

/** A runtime error of the challenge. */
public class RuntimeErrorEvent {
}

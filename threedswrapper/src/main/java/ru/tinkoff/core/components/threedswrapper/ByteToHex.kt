/*
 * Formats one byte as two lowercase hex digits, so -1 gives "ff".
 */
package ru.tinkoff.core.components.threedswrapper

private val byteToHex: (Byte) -> CharSequence = { "%02x".format(it) }

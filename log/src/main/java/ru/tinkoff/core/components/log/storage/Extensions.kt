/*
 * Runs a block and swallows any IOException it throws; other exceptions propagate.
 */
package ru.tinkoff.core.components.log.storage

import java.io.IOException

internal inline fun ignoreIOExceptions(block: () -> Unit) {
    try {
        block()
    } catch (e: IOException) {
    }
}

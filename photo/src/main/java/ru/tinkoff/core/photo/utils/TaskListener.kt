/*
 * Callback pair telling the listener that some task has started and then stopped.
 */
package ru.tinkoff.core.photo.utils

interface TaskListener {
    fun start()
    fun stop()
}

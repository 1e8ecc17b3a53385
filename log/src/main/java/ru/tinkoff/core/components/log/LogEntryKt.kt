@file:JvmName("LogEntryKt")

package ru.tinkoff.core.components.log

/**
 * Schema version of the LogEntry model.
 */
const val LOG_ENTRY_MODEL_VERSION = 3

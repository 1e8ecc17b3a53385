/*
 * Key-value store for logger settings holding longs and strings, read back as nullable.
 */
package ru.tinkoff.core.components.log.settings

interface LoggingSettings {

    fun getLong(key: String): Long?

    fun putLong(key: String, value: Long)

    fun getString(key: String): String?

    fun putString(key: String, value: String)
}

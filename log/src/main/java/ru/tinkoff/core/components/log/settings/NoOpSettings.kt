/*
 * Settings that keep nothing: writes are dropped, and reads return fixed non-null values whatever
 * the key.
 */
package ru.tinkoff.core.components.log.settings

internal class NoOpSettings : LoggingSettings {

    override fun getLong(key: String): Long? {
        return 1 // non-zero placeholder value
    }

    override fun putLong(key: String, value: Long) {
        // noop
    }

    override fun getString(key: String): String? {
        return ""
    }

    override fun putString(key: String, value: String) {
        // noop
    }
}

/*
 * Stores logger settings as longs and strings in one private SharedPreferences file, saving each
 * write asynchronously through apply.
 */
package ru.tinkoff.core.components.log.settings

import android.content.Context
import android.content.SharedPreferences

internal class LoggerSPSettings(private val context: Context) : LoggingSettings {

    override fun getLong(key: String): Long? {
        val sharedPreferences = sharedPrefs
        // The contains check is what lets a missing key return null instead of the default 0.
        return if (sharedPreferences.contains(key)) sharedPreferences.getLong(key, 0) else null
    }

    override fun putLong(key: String, value: Long) {
        sharedPrefs.edit().putLong(key, value).apply()
    }

    override fun getString(key: String): String? = sharedPrefs.getString(key, null)

    override fun putString(key: String, value: String) {
        sharedPrefs.edit().putString(key, value).apply()
    }

    /**
     * Looked up again on every access; nothing is cached in a field.
     */
    private val sharedPrefs: SharedPreferences
        get() = context.getSharedPreferences("TinkoffLoggerSharedPrefsSettings", Context.MODE_PRIVATE)
}

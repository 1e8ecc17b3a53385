/*
 * Keeps logging settings as text key/value pairs in a properties file inside the given working
 * directory. No state is held in memory: every read reloads the whole file, and every write
 * reloads it, changes one key and rewrites it.
 */
package ru.tinkoff.core.components.log.settings

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * @see ru.tinkoff.core.components.log.settings.LoggerSPSettings
 */
@Deprecated("Use LoggerSPSettings instead", ReplaceWith("LoggerSPSettings(context)"))
class DefaultLoggingSettings(workingDir: File) : LoggingSettings {

    private val propertiesFile = File(workingDir, PROPS_FILE_NAME)

    override fun getLong(key: String): Long? {
        val properties = getProperties()
        val property = properties.getProperty(key)
        // toLong throws NumberFormatException when the stored text is not a whole number, so a
        // hand-edited file makes this call fail.
        return if (property == null) null else property.toLong()
    }

    /**
     * Longs are stored as decimal text, which getLong parses back.
     */
    override fun putLong(key: String, value: Long) = putString(key, value.toString())

    override fun getString(key: String): String? = getProperties().getProperty(key)

    override fun putString(key: String, value: String) {
        // The current contents are loaded first so other keys survive the full rewrite.
        val properties = getProperties()
        properties.setProperty(key, value)
        saveProperties(properties)
    }

    private fun getProperties(): Properties {
        // An empty file is created on first access, so loading finds no keys and getters return
        // null.
        if (!propertiesFile.exists()) {
            propertiesFile.createNewFile()
        }
        val properties = Properties()
        FileInputStream(propertiesFile).use { input -> properties.load(input) }
        return properties
    }

    private fun saveProperties(properties: Properties) {
        // The output stream truncates the file, so every stored key is written out again.
        FileOutputStream(propertiesFile).use { out -> properties.store(out, "") }
    }

    companion object {
        private const val PROPS_FILE_NAME = "tinkoff_logging.properties"
    }
}

/*
 * Serializes a LogEntry into one flat Gson JsonObject for Sage-style reporting. Fixed fields go
 * first, then project params, then the fields of the current SageAdditionalParams, then entry
 * params via the chosen appender. Later adds with the same key replace earlier ones. Dates use a
 * per-thread DateFormat.
 */
package ru.tinkoff.core.components.log.reporter.gson

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import ru.tinkoff.core.components.log.LogEntry
import ru.tinkoff.core.components.log.ThreadLocalProperty
import ru.tinkoff.core.components.log.reporter.sage.SageAdditionalParams
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

class LogEntryGsonAdapter(
    private val sageAdditionalParamsProvider: () -> SageAdditionalParams,
    private val entryParamsAppender: EntryParamsAppender,
    dateFormatInitializer: () -> DateFormat
) : JsonSerializer<LogEntry> {

    /**
     * Delegated to ThreadLocalProperty with the initializer, as java.text.DateFormat is not
     * thread-safe.
     */
    private val dateFormat: DateFormat by ThreadLocalProperty(dateFormatInitializer)

    override fun serialize(src: LogEntry, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val sageAdditionalParams = sageAdditionalParamsProvider()
        // The cast assumes the additional params serialize to a JSON object; a value serializing
        // otherwise throws ClassCastException.
        val sageAdditionalJson = context.serialize(sageAdditionalParams) as JsonObject
        return JsonObject().apply {
            addProperty("message", src.message)
            addProperty("timestamp", src.timestamp)
            addProperty("tag", src.tag)
            addProperty("level", src.level.toSageLevel())
            // clientTimestamp is the device time at serialization, not the entry's own timestamp.
            if (src.needsClientTimestamp()) {
                addProperty("clientTimestamp", dateFormat.format(Date()))
            }
            addProperty("appVersion", src.appVersion)
            src.projectParams?.forEach { entry ->
                add(entry.key, context.serialize(entry.value))
            }
            sageAdditionalJson.entrySet().forEach { add(it.key, it.value) }
            entryParamsAppender.append(this, src.params, context)
        }
    }

    private fun LogEntry.needsClientTimestamp() = if (params != null && params.containsKey("isTimeSynced")) {
        // A present key must hold a Boolean: isTimeSynced=true skips clientTimestamp, false adds
        // it, and a non-Boolean value throws ClassCastException.
        params["isTimeSynced"] as Boolean == false
    } else {
        true
    }

    // Maps logger levels 1..6 to Sage level names
    private fun Int.toSageLevel(): String = when (this) {
        1 -> "DEBUG"
        2 -> "DEBUG"
        3 -> "INFO"
        4 -> "WARN"
        5 -> "ERROR"
        6 -> "FATAL"
        else -> throw IllegalArgumentException("Unknown log level!")
    }
}

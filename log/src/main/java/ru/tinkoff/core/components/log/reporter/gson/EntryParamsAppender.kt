/*
 * Strategy for writing an entry's param map into the serialized JSON object.
 */
package ru.tinkoff.core.components.log.reporter.gson

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

interface EntryParamsAppender {
    fun append(jsonObject: JsonObject, params: Map<String, Any>?, context: JsonSerializationContext)
}

/*
 * Serializes each param through the Gson context into a nested "params" object; null params add
 * nothing, and an empty map adds an empty object.
 */
package ru.tinkoff.core.components.log.reporter.gson

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

class InnerObjectEntryParamsAppender : EntryParamsAppender {
    override fun append(jsonObject: JsonObject, params: Map<String, Any>?, context: JsonSerializationContext) {
        params?.let {
            val paramsJson = JsonObject()
            it.forEach { (key, value) -> paramsJson.add(key, context.serialize(value)) }
            jsonObject.add("params", paramsJson)
        }
    }
}

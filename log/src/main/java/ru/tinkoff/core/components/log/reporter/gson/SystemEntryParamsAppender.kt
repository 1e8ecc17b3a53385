/*
 * Nests params under "params", except a String "system" value, which becomes a top-level field;
 * "params" is added only when something remains.
 */
package ru.tinkoff.core.components.log.reporter.gson

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

class SystemEntryParamsAppender : EntryParamsAppender {
    override fun append(jsonObject: JsonObject, params: Map<String, Any>?, context: JsonSerializationContext) {
        params?.let {
            val paramsJson = JsonObject()
            it.forEach { (key, value) ->
                if (key == SYSTEM_KEY && value is String) {
                    jsonObject.addProperty(SYSTEM_KEY, value)
                } else {
                    paramsJson.add(key, context.serialize(value))
                }
            }
            // So a map holding only system="x" yields no empty params object.
            if (paramsJson.size() > 0) {
                jsonObject.add("params", paramsJson)
            }
        }
    }

    companion object {
        private const val SYSTEM_KEY = "system"
    }
}

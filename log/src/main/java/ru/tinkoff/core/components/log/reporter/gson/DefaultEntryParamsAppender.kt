/*
 * Nests every param under a "params" object of the entry JSON; null params add nothing, while an
 * empty map still adds an empty object.
 */
package ru.tinkoff.core.components.log.reporter.gson

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

@Deprecated("Starting with version 2.4.4 default appender is SystemEntryParamsAppender", ReplaceWith("InnerObjectEntryParamsAppender()"))
class DefaultEntryParamsAppender : EntryParamsAppender {

    override fun append(jsonObject: JsonObject, params: Map<String, Any>?, context: JsonSerializationContext) {
        params?.let {
            val paramsJson = JsonObject()
            it.forEach { (key, value) ->
                paramsJson.add(key, context.serialize(value))
            }
            jsonObject.add("params", paramsJson)
        }
    }

}

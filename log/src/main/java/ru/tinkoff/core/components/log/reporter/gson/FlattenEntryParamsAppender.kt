/*
 * Writes each param directly as a top-level key of the entry JSON; null params add nothing.
 */
package ru.tinkoff.core.components.log.reporter.gson

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

class FlattenEntryParamsAppender : EntryParamsAppender {
    override fun append(jsonObject: JsonObject, params: Map<String, Any>?, context: JsonSerializationContext) {
        // A key equal to one already present, such as "message", replaces that value.
        params?.forEach { (k, v) -> jsonObject.add(k, context.serialize(v)) }
    }
}

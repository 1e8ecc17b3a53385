/*
 * Encodes a LogEntry as a DataOutputStream record, and decodes a buffer holding any number of such
 * records back into entries. serialize writes the fixed fields, then two param maps through
 * writeParams, tagging each value with a flag from toTypeFlag. deserialize reads the same order
 * and rebuilds the maps through readParams and readParamsValue. Values with no flag of their own
 * travel as Gson JSON text. The format has no field names, so the read order must match the write
 * order exactly.
 */
package ru.tinkoff.core.components.log.storage

import com.google.gson.Gson

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

import ru.tinkoff.core.components.log.LogEntry

internal class LogEntryBytesAdapterImpl(private val gson: Gson) : LogEntryBytesAdapter {

    private companion object {
        /**
         * These flags are written into stored data, so renumbering one makes existing records
         * decode wrongly.
         */
        const val FLAG_STR: Int = 1
        const val FLAG_INT: Int = 2
        const val FLAG_LONG: Int = 3
        const val FLAG_DOUBLE: Int = 4
        const val FLAG_FLOAT: Int = 5
        const val FLAG_BOOLEAN: Int = 6
        const val FLAG_GSON: Int = 7
        const val FLAG_NULL: Int = 8
        /**
         * Written in place of a size for a null map, so the map reads back as null rather than
         * empty.
         */
        const val NO_PARAMS: Int = -1
    }

    /** Layout: UTF timestamp, int level, UTF tag, UTF message, boolean flag with optional UTF throwable message,
    UTF app version, then params and project params.
    Params: int count (-1 if there are no params), then for each entry UTF key, int type flag and the value.
     */
    override fun serialize(entry: LogEntry): ByteArray {
        val result = ByteArrayOutputStream()
        // use closes the data stream before result is read, so all written bytes are in the
        // buffer.
        DataOutputStream(result).use { out ->
            with(entry) {
                out.writeUTF(timestamp)
                out.writeInt(level)
                out.writeUTF(tag)
                // writeUTF throws UTFDataFormatException when a string's encoded form exceeds
                // 65535 bytes, so a very long message or JSON value fails serialization.
                out.writeUTF(message)

                // utf cannot take null, so flag is needed
                val notNull = throwableMessage != null
                out.writeBoolean(notNull)
                if (notNull) {
                    out.writeUTF(throwableMessage!!)
                }
                out.writeUTF(appVersion)

                writeParams(params, out)
                writeParams(projectParams, out)
            }
        }
        return result.toByteArray()
    }

    private fun writeParams(params: Map<String, Any?>?, out: DataOutputStream) {
        // A null map writes only -1; an empty map writes 0 and no entries.
        if (params == null) return out.writeInt(NO_PARAMS)
        // Example: mapOf("a" to 5) writes 1, UTF "a", flag 2, then int 5.
        out.writeInt(params.size)

        for ((key, value) in params) {
            out.writeUTF(key)

            // The flag comes before the value so the reader knows how many bytes to read and which
            // type to produce.
            out.writeInt(value.toTypeFlag())
            when (value) {
                is String -> out.writeUTF(value)
                is Int -> out.writeInt(value)
                is Long -> out.writeLong(value)
                is Double -> out.writeDouble(value)
                is Float -> out.writeFloat(value)
                is Boolean -> out.writeBoolean(value)
                null -> {}
                else -> out.writeUTF(gson.toJson(value))
            }
        }
    }

    private fun Any?.toTypeFlag(): Int {
        return when (this) {
            null -> FLAG_NULL
            is String -> FLAG_STR
            is Int -> FLAG_INT
            is Long -> FLAG_LONG
            is Double -> FLAG_DOUBLE
            is Float -> FLAG_FLOAT
            is Boolean -> FLAG_BOOLEAN
            else -> FLAG_GSON
        }
    }

    private fun readParamsValue(inputStream: DataInputStream): Any? {
        // Any unrecognized flag falls through to Gson. Parsing as Any yields generic maps, lists,
        // strings, Doubles or booleans, not the value's original class.
        return when (inputStream.readInt()) {
            FLAG_STR -> inputStream.readUTF()
            FLAG_INT -> inputStream.readInt()
            FLAG_LONG -> inputStream.readLong()
            FLAG_DOUBLE -> inputStream.readDouble()
            FLAG_FLOAT -> inputStream.readFloat()
            FLAG_BOOLEAN -> inputStream.readBoolean()
            FLAG_NULL -> null
            else -> gson.fromJson(inputStream.readUTF(), Any::class.java)
        }
    }

    /**
     * LinkedHashMap keeps the stored key order; a repeated key keeps the last value. A null value
     * is read and left out, since entries hold no nulls.
     */
    private fun readParams(inputStream: DataInputStream, paramsLength: Int): MutableMap<String, Any> {
        val result = LinkedHashMap<String, Any>()

        for (i in 0 until paramsLength) {
            val key = inputStream.readUTF()
            readParamsValue(inputStream)?.let { result[key] = it }
        }

        return result
    }

    override fun deserialize(byteArray: ByteArray): List<LogEntry> {
        val result = ArrayList<LogEntry>()
        val inputStream = DataInputStream(ByteArrayInputStream(byteArray))

        inputStream.use {
            // On a byte-array stream, available is the unread byte count, so records are read
            // until the buffer is used up; a truncated record throws EOFException.
            while (it.available() > 0) {
                val timestamp = it.readUTF()
                val level = it.readInt()
                val tag = it.readUTF()
                val message = it.readUTF()

                val isThrowableMsgNotNull = it.readBoolean()
                val throwableMessage = if (isThrowableMsgNotNull) it.readUTF() else null

                val appVersion = it.readUTF()

                val paramsLength = it.readInt()
                // -1 turns back into null, keeping the difference between null and empty maps that
                // serialize wrote.
                val params = if (paramsLength != NO_PARAMS) readParams(it, paramsLength) else null

                val projectParamsLength = it.readInt()
                val projectParams =
                    if (projectParamsLength != NO_PARAMS) readParams(it, projectParamsLength) else null

                // LogEntry takes level before timestamp, unlike the stream order.
                result.add(LogEntry(level, timestamp, tag, message, throwableMessage, appVersion, params, projectParams))
            }
        }
        return result
    }
}

/*
 * Builds a one-line error description from a label, an optional tag and level, and the root
 * throwable's class and message.
 */
package ru.tinkoff.core.components.log

object ErrorMessage {

    fun create(
        throwable: Throwable,
        label: String,
        tag: String? = null,
        level: Int? = null
    ): String {
        val sb = StringBuilder()
        sb.append(label)
        sb.append(' ')
        if (tag != null) {
            sb.append("with tag [$tag] ")
        }
        if (level != null) {
            sb.append("with level ${level.getLevelString()} ")
        }
        // Uses the direct cause when there is one, else the throwable itself; the leading space
        // adds to the trailing space already appended.
        sb.append(" Caused by ${(throwable.cause ?: throwable).let { "${it.javaClass.simpleName}, message: ${it.message}" }}")
        return sb.toString()
    }

    private fun Int.getLevelString(): String = when(this) {
        1 -> "VERBOSE"
        2 -> "DEBUG"
        3 -> "INFO"
        4 -> "WARN"
        5 -> "ERROR"
        6 -> "FATAL"
        else -> "UNKNOWN"
    }
}

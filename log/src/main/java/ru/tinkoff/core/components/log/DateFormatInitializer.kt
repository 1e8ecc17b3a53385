package ru.tinkoff.core.components.log

import java.text.SimpleDateFormat
import java.util.Locale

internal object DateFormatInitializer : () -> SimpleDateFormat {

    override fun invoke(): SimpleDateFormat {
        // ZZZZZ prints the zone offset with a colon, e.g. +03:00.
        val dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
        return SimpleDateFormat(dateFormatPattern, Locale("RU"))
    }
}

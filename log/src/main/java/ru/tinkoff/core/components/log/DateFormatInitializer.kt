/*
 * Builds a fresh SimpleDateFormat from the log entry date pattern with a Russian locale.
 */
package ru.tinkoff.core.components.log

import java.text.SimpleDateFormat
import java.util.Locale

internal object DateFormatInitializer : () -> SimpleDateFormat {

    override fun invoke(): SimpleDateFormat {
        return SimpleDateFormat(TinkoffLoggerBuilder.LOG_ENTRY_DATE_FORMAT, Locale("RU"))
    }
}

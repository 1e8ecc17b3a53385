/*
 * Supplies the builder's custom reporter, or else a default one built from the builder's Gson, a
 * custom or new OkHttp client and the Sage base URL, which must be set.
 */
package ru.tinkoff.core.components.log

import okhttp3.OkHttpClient
import ru.tinkoff.core.components.log.reporter.Reporter

internal class SampledOutReporterProvider(private val builder: TinkoffLoggerBuilder) : () -> Reporter {

    override fun invoke(): Reporter {
        val okHttpClient = builder.customOkHttpClient ?: OkHttpClient()

        return builder.customReporter ?: run {
            val gson = builder.createGson()
            builder.createDefaultReporter(gson, requireNotNull(builder.sageBaseUrl), okHttpClient)
        }
    }
}

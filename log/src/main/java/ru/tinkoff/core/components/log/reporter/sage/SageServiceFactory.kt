/*
 * Builds a SageService over the given OkHttpClient, using the given Gson to convert request and
 * response bodies.
 */
package ru.tinkoff.core.components.log.reporter.sage

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object SageServiceFactory {

    fun create(gson: Gson, baseUrl: String,
               okHttpClient: OkHttpClient): SageService {

        // Retrofit rejects a baseUrl whose path lacks a trailing slash. The service's relative
        // paths resolve against it.
        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()

        return retrofit.create(SageService::class.java)
    }
}

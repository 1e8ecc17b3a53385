/*
 * Retrofit declaration of the POST call that returns the server's current time.
 */
package ru.tinkoff.core.components.log.time.api

import retrofit2.Call
import retrofit2.http.POST

interface TimeService {

    @POST("v1/now")
    fun serverTime(): Call<TimeResponse>
}

/*
 * Retrofit call that sends a licence token and key to the activation endpoint.
 */
package com.renlavan.batchmanager.utils.licence

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The body is JSON {error, message, data{licence}}.
 */
interface PaymentsEndPoints {
    /**
     * Fields go in the POST body as form data.
     */
    @FormUrlEncoded
    @POST("licence/activate")
    fun activateLicence(@Field("token") token: String, @Field("key") key: String): Call<String>
}

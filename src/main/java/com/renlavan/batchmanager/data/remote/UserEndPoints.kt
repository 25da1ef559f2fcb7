package com.renlavan.batchmanager.data.remote

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each body is JSON {error, message, data}. login and register give data {id, username, email,
 * token, licence}; reset gives a text in data; the user look-ups give the user in data.
 */
interface UserEndPoints {
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<String>

    @FormUrlEncoded
    @POST("user/register")
    fun register(@Field("name") name: String, @Field("email") email: String,
                 @Field("phone") phone: String, @Field("password") password: String): Call<String>

    @FormUrlEncoded
    @POST("user/logout")
    fun logOut(@Field("token") token: String): Call<String>

    @FormUrlEncoded
    @POST("user/reset")
    fun reset(@Field("email") email: String): Call<String>

    @GET("user/by_id")
    fun getUserById(@Query("id") id: String): Call<String>

    @GET("user/by_email")
    fun getUserByEmail(@Query("email") email: String): Call<String>
}

package com.renlavan.batchmanager.data.sync

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The body is a JSON object {userId, lastServerId, new, updated, trash}, userId telling whose rows
 * these are; the answer is
 * {error, message, data{synced, updates, newData, modified, trash}}.
 */
interface SyncEndPoints {
    @POST("sync/{table}")
    fun sync(@Path("table") table: String, @Body body: String): Call<String>
}

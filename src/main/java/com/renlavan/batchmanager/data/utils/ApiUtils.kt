package com.renlavan.batchmanager.data.utils

import android.content.Context
import com.renlavan.batchmanager.R
import com.renlavan.batchmanager.utils.executors.AppExecutors
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the Retrofit end points of the app's backend. The base URL is the api_url setting, read
 * through the application context that App hands over at start.
 */
object ApiUtils {

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    // Scalars first, so Call<String> end points get the raw body; Gson takes the rest. Answers come
    // back on the main thread, as the callers' UI code expects.
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_url))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(AppExecutors().mainThread())
            .build()
    }

    fun getEndPoints(c: Class<*>): Any = retrofit.create(c)
}

/*
 * Retrofit interface with two GET calls for vaccination data: all schedules, and the items of one
 * schedule whose id fills the path.
 */
package com.renlavan.batchmanager.data.remote

import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationSchedule

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface VaccinationEndPoints {
    @GET("vaccination/schedules")
    fun fetchSchedules(): Call<List<VaccinationSchedule>>

    @GET("vaccination/schedule_items/{schedule_id}")
    fun fetchVaccinations(@Path("schedule_id") scheduleId: String): Call<List<Vaccination>>
}

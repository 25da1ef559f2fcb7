/*
 * Declares how vaccination schedules are loaded, saved, updated, deleted and observed for a batch,
 * with callback-based reads. It also covers refreshing, clearing a cache and signalling data
 * changes.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.VaccinationSchedule

interface VaccinationScheduleDataSource {
    fun getAllSchedules(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>)
    fun getSchedule(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<VaccinationSchedule>)
    fun saveSchedule(data: VaccinationSchedule)
    fun updateSchedule(data: VaccinationSchedule)
    fun deleteSchedule(id: String, batchId: String)
    fun deleteAllSchedules(farmId: String)
    /**
     * Observation is keyed by a user id, while the other lookups use a batch id.
     */
    fun observeSchedule(callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>, userId: String)
    fun removeSchedule(batchId: String, scheduleId: String)
    fun refreshData()
    fun clearCache()
    fun notifyDataChanged()
    fun useSchedule(batchId: String, schedule: VaccinationSchedule)
    /**
     * A listener with a single no-argument hook. No method in this interface accepts one.
     */
    interface DataUpdatedListener {
        fun onDataUpdated()
    }
}

/*
 * Declares how vaccinations are stored, read and watched per schedule, and how a per-batch check
 * list records completed vaccinations. Lookups return nothing directly. Results arrive through
 * BaseDataSource callbacks.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck

interface VaccinationDataSource {
    fun createVaccination(vaccination: Vaccination)
    fun updateVaccination(vaccination: Vaccination)
    fun listVaccinations(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>)
    fun getVaccination(scheduleId: String, vaccinationId: String, callback: BaseDataSource.DataItemCallback<Vaccination>)
    fun deleteVaccinations(schedule: String, id: String)
    /**
     * Unlike the other lookups, this one takes the callback before the schedule id.
     */
    fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String)
    /*********************** Batch check functions **********************/

    fun addToComplete(batchId: String, vaccination: Vaccination)
    fun removeFromComplete(batchID: String, vaccination: Vaccination)
    fun addCheckItem(check: VaccinationCheck)
    fun getCheckList(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>)
    fun observeCheckList(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>)
    fun deleteAllVaccinations()
    /** Only the local source keeps a schedule's vaccinations to clear. */
    fun deleteScheduleVaccinations(scheduleId: String) {}
    /**
     * Check lists are cleared per batch, while deleteAllVaccinations takes no id and so is not
     * scoped.
     */
    fun deleteAllChecks(batchId: String)
    fun refreshVaccinations()
    fun clearCache()
}

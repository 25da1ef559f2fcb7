/*
 * Keeps vaccination schedules, their vaccinations and per-batch checks in Room through
 * VaccinationDao. Three private helpers carry every read and write: loadList and loadItem read on
 * the disk executor and post one callback to the main thread, and write queues a change with no
 * callback. Schedules are listed for the farm held in preferences, and a batch is linked to a
 * schedule by writing an id onto it. The observe, refresh and cache hooks do nothing.
 */
package com.renlavan.batchmanager.data.local

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.VaccinationDataSource
import com.renlavan.batchmanager.data.VaccinationScheduleDataSource
import com.renlavan.batchmanager.data.local.dao.VaccinationDao
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.utils.executors.AppExecutors
import java.util.UUID

/**
 * The device's copy of the current farm's vaccination schedules, their vaccinations and the checks
 * of each batch. A batch holds one check per vaccination, as on the server.
 */
class VaccinationLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val mVaccinationDao: VaccinationDao
) : VaccinationDataSource, VaccinationScheduleDataSource {

    /**
     * Runs load on the disk executor; an empty list reaches onEmptyData, and anything else reaches
     * onDataLoaded.
     */
    private fun <T> loadList(load: () -> List<T>, callback: BaseDataSource.DataLoadCallback<T>) {
        mAppExecutors.diskIO().execute {
            val list = load()
            mAppExecutors.mainThread().execute {
                if (list.isNotEmpty()) callback.onDataLoaded(list) else callback.onEmptyData()
            }
        }
    }

    /**
     * A null from load reaches onDataItemNotAvailable, so a DAO lookup that finds no row surfaces
     * as not available.
     */
    private fun <T> loadItem(load: () -> T?, callback: BaseDataSource.DataItemCallback<T>) {
        mAppExecutors.diskIO().execute {
            val item = load()
            mAppExecutors.mainThread().execute {
                if (item != null) callback.onDataItemLoaded(item) else callback.onDataItemNotAvailable()
            }
        }
    }

    /**
     * Fire-and-forget: the caller gets no signal of completion or failure.
     */
    private fun write(write: () -> Unit) {
        mAppExecutors.diskIO().execute { write() }
    }

    /*********************** Vaccinations **********************/

    override fun createVaccination(vaccination: Vaccination) = write { mVaccinationDao.insertVaccination(vaccination) }

    override fun updateVaccination(vaccination: Vaccination) = write { mVaccinationDao.updateVaccination(vaccination) }

    override fun listVaccinations(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>) =
        loadList({ mVaccinationDao.listVaccinations(scheduleId) }, callback)

    override fun getVaccination(scheduleId: String, vaccinationId: String, callback: BaseDataSource.DataItemCallback<Vaccination>) =
        loadItem({ mVaccinationDao.getVaccination(vaccinationId) }, callback)

    override fun deleteVaccinations(schedule: String, id: String) = write { mVaccinationDao.deleteVaccination(id) }

    override fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String) {
    }

    override fun addToComplete(batchId: String, vaccination: Vaccination) {
        // Builds a fresh check with a random UUID for this batch and vaccination and hands it to
        // addCheckItem, so marking the same vaccination twice replaces the check instead of adding
        // a second one.
        addCheckItem(VaccinationCheck(UUID.randomUUID().toString(), batchId, vaccination.scheduleId, vaccination.id, 0, "normal", 0))
    }

    override fun removeFromComplete(batchID: String, vaccination: Vaccination) =
        write { mVaccinationDao.deleteCheck(batchID, vaccination.id) }

    override fun addCheckItem(check: VaccinationCheck) = write {
        // Any check for this batch and vaccination is cleared before the insert; in the other
        // order, the new row would be cleared as well.
        mVaccinationDao.deleteCheck(check.batchId, check.vaccinationId)
        mVaccinationDao.insertCheck(check)
    }

    override fun getCheckList(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) =
        loadList({ mVaccinationDao.listChecks(batchId) }, callback)

    override fun observeCheckList(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
    }

    override fun deleteAllVaccinations() = write { mVaccinationDao.deleteAllVaccinations() }

    override fun deleteScheduleVaccinations(scheduleId: String) = write { mVaccinationDao.deleteScheduleVaccinations(scheduleId) }

    override fun deleteAllChecks(batchId: String) = write { mVaccinationDao.deleteChecks(batchId) }

    override fun refreshVaccinations() {
    }

    override fun clearCache() {
    }

    /*********************** Schedules **********************/

    override fun getAllSchedules(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>) {
        val farmId = PreferenceUtils.getFarmId()
        // The farm comes from preferences at call time, not from batchId.
        loadList({ mVaccinationDao.listSchedules(farmId) }, callback)
    }

    override fun getSchedule(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<VaccinationSchedule>) =
        loadItem({ mVaccinationDao.getSchedule(id) }, callback)

    override fun saveSchedule(data: VaccinationSchedule) = write { mVaccinationDao.insertSchedule(data) }

    override fun updateSchedule(data: VaccinationSchedule) = write { mVaccinationDao.updateSchedule(data) }

    override fun deleteSchedule(id: String, batchId: String) = write {
        // The schedule's vaccinations are deleted first, in the same queued task, so none are left
        // tied to a schedule that no longer exists.
        mVaccinationDao.deleteScheduleVaccinations(id)
        mVaccinationDao.deleteSchedule(id)
    }

    override fun deleteAllSchedules(farmId: String) = write { mVaccinationDao.deleteSchedules(farmId) }

    override fun observeSchedule(callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>, userId: String) {
    }

    override fun removeSchedule(batchId: String, scheduleId: String) =
        write { mVaccinationDao.setBatchSchedule(batchId, "") }

    override fun useSchedule(batchId: String, schedule: VaccinationSchedule) =
        write { mVaccinationDao.setBatchSchedule(batchId, schedule.id) }

    override fun refreshData() {
    }

    override fun notifyDataChanged() {
    }

    companion object {
        @Volatile
        private var INSTANCE: VaccinationLocalDataSource? = null

        fun getInstance(appExecutors: AppExecutors, vaccinationDao: VaccinationDao): VaccinationLocalDataSource {
            // Only the first call's executors and DAO are used.
            if (INSTANCE == null) INSTANCE = VaccinationLocalDataSource(appExecutors, vaccinationDao)
            return INSTANCE!!
        }
    }
}

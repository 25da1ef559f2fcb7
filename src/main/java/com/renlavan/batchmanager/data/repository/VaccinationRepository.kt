/*
 * Puts in-memory caches in front of a local and a remote vaccination store, and implements the
 * same data source interface as both. Reads try the cache, then the local store, then the remote
 * store, and remote results are written back into the local store and the cache. Writes go to both
 * stores and then patch the cache. Completing or uncompleting a vaccination for a batch also
 * updates a per-batch check list cache. Listing calls register a remote observer whose loaded
 * results are forwarded to the caller and replace the schedule's local copy.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.VaccinationDataSource
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.data.utils.Logger
import java.util.UUID

class VaccinationRepository private constructor(
    internal val mVaccinationRemoteDataSource: VaccinationDataSource,
    private val mVaccinationLocalDataSource: VaccinationDataSource
): VaccinationDataSource{

    /**
     * Set to true by refreshVaccinations; while true, listVaccinations and getVaccination skip the
     * cache and read the local store. No method in this class sets it back to false.
     */
    private var mCacheIsDirty = false
    /**
     * Maps schedule id to a map of vaccination id to vaccination. It stays null until the first
     * addToCache and is set back to null by clearCache; a schedule with no entry counts as a cache
     * miss.
     */
    private var mCachedVaccinations: MutableMap<String, MutableMap<String, Vaccination>>? = null
    /**
     * Maps batch id to that batch's checks, filled from local loads, remote observers and
     * addToComplete.
     */
    private var mCheckListCache: MutableMap<String, MutableList<VaccinationCheck>>? = null
    companion object{
        private var INSTANCE: VaccinationRepository? = null

        /**
         * Creates the instance on the first call only; later calls return it and ignore the data
         * sources passed in.
         */
        fun getInstance (
            remoteDataSource: VaccinationDataSource,
            localDataSource: VaccinationDataSource):VaccinationRepository{
            if(INSTANCE == null) INSTANCE = VaccinationRepository(remoteDataSource, localDataSource)
            return INSTANCE!!
        }

    }

    override fun listVaccinations(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        // The observer is registered before the read, so the callback can get the remote
        // observer's results as well as the result of this read.
        observeVaccination(callback, scheduleId)
        // A cache hit needs a cached map for this schedule and a clean cache. The result is a new
        // list of that map's values in insertion order.
        if (mCachedVaccinations != null &&
                mCachedVaccinations!![scheduleId] != null &&
                !mCacheIsDirty){
            callback.onDataLoaded(ArrayList(mCachedVaccinations!![scheduleId]!!.values))
            return
        }
        mVaccinationLocalDataSource.listVaccinations(scheduleId, object : BaseDataSource.DataLoadCallback<Vaccination>{
            override fun onDataLoaded(data: List<Vaccination>) {
                refreshCache(data)
                callback.onDataLoaded(data)
            }

            // An empty local result falls through to the remote store, whose data then replaces
            // the local copy.
            override fun onEmptyData() {
                getVaccinationsFromRemoteSource(scheduleId, callback)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * Unlike listVaccinations, this never reads mCheckListCache; it always asks the local store,
     * after registering the remote observer.
     */
    override fun getCheckList(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
        observeCheckList(batchId, callback)
        mVaccinationLocalDataSource.getCheckList(batchId, object : BaseDataSource.DataLoadCallback<VaccinationCheck>{
            override fun onDataLoaded(data: List<VaccinationCheck>) {
                callback.onDataLoaded(data)
                // The caller is answered before the cache is updated, so code in the callback
                // still sees the old cached list for this batch.
                refreshCheckCache(batchId, data)
            }

            override fun onEmptyData() {
                mVaccinationRemoteDataSource.getCheckList(batchId, object :  BaseDataSource.DataLoadCallback<VaccinationCheck>{
                    override fun onDataLoaded(data: List<VaccinationCheck>) {
                        refreshCheckLocalDataSource(batchId, data)
                        callback.onDataLoaded(data)
                    }

                    override fun onEmptyData() {
                        callback.onEmptyData()
                    }

                    override fun onError(message: String) {
                        callback.onError(message)
                    }
                })
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    private fun refreshCheckCache(batchId : String, data: List<VaccinationCheck>) {
        if (mCheckListCache == null) mCheckListCache = LinkedHashMap()
        // The list is stored as given after a cast to MutableList, so later adds from
        // addToComplete go into that same list object.
        mCheckListCache!![batchId] = data as MutableList<VaccinationCheck>
    }

    override fun getVaccination(
            scheduleId: String,
            vaccinationId: String,
            callback: BaseDataSource.DataItemCallback<Vaccination>) {
        if (mCachedVaccinations != null &&
                mCachedVaccinations!![scheduleId] != null &&
                !mCacheIsDirty){
            // A schedule that is cached but lacks this id is not treated as absent data: the
            // lookup falls through to the local store.
            val vaccination = mCachedVaccinations!![scheduleId]!![vaccinationId]
            if(vaccination != null) {
                callback.onDataItemLoaded(vaccination)
                return
            }
        }
        mVaccinationLocalDataSource.getVaccination(scheduleId, vaccinationId, object : BaseDataSource.DataItemCallback<Vaccination>{
            override fun onDataItemLoaded(data: Vaccination) {
                // The loaded item is added only if its schedule is already cached; this path never
                // creates a schedule entry.
                mCachedVaccinations?.get(data.scheduleId)?.put(data.id, data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                callback.onDataItemNotAvailable()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * Writes go to the local source, then the remote source, then the cache of a schedule that is
     * already cached.
     */
    override fun createVaccination(vaccination: Vaccination) {
        mVaccinationLocalDataSource.createVaccination(vaccination)
        mVaccinationRemoteDataSource.createVaccination(vaccination)
        mCachedVaccinations?.get(vaccination.scheduleId)?.put(vaccination.id, vaccination)
    }

    override fun updateVaccination(vaccination: Vaccination) {
        mVaccinationLocalDataSource.updateVaccination(vaccination)
        mVaccinationRemoteDataSource.updateVaccination(vaccination)
        // The cache is changed only when the schedule is already cached, so an update cannot add a
        // partial schedule to the cache.
        if (mCachedVaccinations != null && mCachedVaccinations!![vaccination.scheduleId] != null)
            mCachedVaccinations!![vaccination.scheduleId]!![vaccination.id] = vaccination
    }

    override fun addCheckItem(check: VaccinationCheck) {

    }

    override fun deleteAllChecks(batchId: String) {

    }

    /**
     * Only marks the cache dirty. Later reads then go to the local store, and listVaccinations
     * merges the local result into the cache through refreshCache.
     */
    override fun refreshVaccinations() {
        mCacheIsDirty = true
    }

    override fun deleteVaccinations(schedule: String, id: String) {
        mVaccinationLocalDataSource.deleteVaccinations(schedule, id)
        mVaccinationRemoteDataSource.deleteVaccinations(schedule, id)
        if (mCachedVaccinations != null && mCachedVaccinations!![schedule] != null)
            mCachedVaccinations!![schedule]!!.remove(id)
    }

    override fun deleteAllVaccinations() {
        // Clears the local store and every cached schedule; the remote store is not called.
        mVaccinationLocalDataSource.deleteAllVaccinations()
        mCachedVaccinations?.clear()
    }

    override fun addToComplete(batchId: String, vaccination: Vaccination) {
        Logger.log(batchId, "completed", vaccination.infection +" vaccination")
        // The check gets a fresh random id, the batch id, the vaccination's schedule and id, zero
        // for both numeric fields and the status "normal". It is stored only in mCheckListCache;
        // both stores receive just the batch id and the vaccination.
        val check = VaccinationCheck(UUID.randomUUID().toString(), batchId, vaccination.scheduleId, vaccination.id, 0,
                "normal", 0)
        mVaccinationLocalDataSource.addToComplete(batchId, vaccination)
        mVaccinationRemoteDataSource.addToComplete(batchId, vaccination)
        if (mCheckListCache == null) mCheckListCache = LinkedHashMap()
        // The batch's list is created on demand, so the first completion for a batch starts a new
        // list.
        if (mCheckListCache!![batchId] == null) mCheckListCache!![batchId] = ArrayList()
        mCheckListCache!![batchId]!!.add(check)
    }

    override fun removeFromComplete(batchID: String, vaccination: Vaccination) {
        Logger.log(batchID, "uncompleted", vaccination.infection +" vaccination")
        mVaccinationLocalDataSource.removeFromComplete(batchID, vaccination)
        mVaccinationRemoteDataSource.removeFromComplete(batchID, vaccination)
        // Drops the batch's whole cached check list, not only the check for this vaccination.
        if (mCheckListCache != null && mCheckListCache!![batchID] != null) mCheckListCache!!.remove(batchID)
    }

    override fun clearCache() {
        // Only the vaccination cache is reset; mCheckListCache keeps its contents.
        mCachedVaccinations = null
    }

    override fun observeVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>, scheduleId: String) {
        // Remote results go to the caller first and then replace the schedule's local and cached
        // data. Empty results and errors are dropped and never reach the caller.
        mVaccinationRemoteDataSource.observeVaccination(object : BaseDataSource.DataLoadCallback<Vaccination>{
            override fun onDataLoaded(data: List<Vaccination>) {
                callback.onDataLoaded(data)
                refreshLocalDataSource(scheduleId, data)
            }

            override fun onEmptyData() {
                /*Ignored; only loaded data is forwarded*/
            }

            override fun onError(message: String) {
                /*Ignored*/
            }
        }, scheduleId)
    }

    override fun observeCheckList(batchId: String, callback: BaseDataSource.DataLoadCallback<VaccinationCheck>) {
        // Loaded checks go to the caller and then replace the batch's local checks and cache
        // entry.
        mVaccinationRemoteDataSource.observeCheckList(batchId, object : BaseDataSource.DataLoadCallback<VaccinationCheck>{
            override fun onDataLoaded(data: List<VaccinationCheck>) {
                callback.onDataLoaded(data)
                refreshCheckLocalDataSource(batchId, data)
            }

            override fun onEmptyData() {
                /*Ignored; only loaded data is forwarded*/
            }

            override fun onError(message: String) {
                /*Ignored*/
            }
        })

    }

    private fun getVaccinationsFromRemoteSource(scheduleId: String, callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        // The remote fallback for listVaccinations saves loaded data locally and in the cache
        // before handing it to the caller.
        mVaccinationRemoteDataSource.listVaccinations(scheduleId, object : BaseDataSource.DataLoadCallback<Vaccination>{
            override fun onDataLoaded(data: List<Vaccination>) {
                refreshLocalDataSource(scheduleId, data)
                callback.onDataLoaded(data)
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * Replaces the schedule's local and cached vaccinations with the given ones; other schedules
     * keep theirs.
     */
    private fun refreshLocalDataSource(scheduleId: String, vaccinations: List<Vaccination>) {
        mVaccinationLocalDataSource.deleteScheduleVaccinations(scheduleId)
        for (vaccination in vaccinations){
            mVaccinationLocalDataSource.createVaccination(vaccination)
        }
        // Removing the schedule before refreshCache drops ids missing from the new list. Example:
        // if the cache holds a and b and the remote store sends only a, afterwards only a remains.
        mCachedVaccinations?.remove(scheduleId)
        refreshCache(vaccinations)
    }

    private fun refreshCheckLocalDataSource(batchId: String, checks: List<VaccinationCheck>) {
        mVaccinationLocalDataSource.deleteAllChecks(batchId)
        for (check in checks){
            mVaccinationLocalDataSource.addCheckItem(check)
        }
        // The cache key comes from the first check's batchId, not from the batchId argument. An
        // empty list sets mCheckListCache to null, which clears the cached checks of every batch.
        if(checks.isNotEmpty()) refreshCheckCache(checks[0].batchId , checks)
        else mCheckListCache = null
    }

    private fun refreshCache(vaccinations: List<Vaccination>) {
        for (vaccination in vaccinations){
            addToCache(vaccination)
        }
    }

    private fun addToCache(vaccination: Vaccination){
        // Creates the outer map and the per-schedule map on demand. An id that is already present
        // is overwritten, so of two entries with the same id the last one is kept.
        if (mCachedVaccinations == null) mCachedVaccinations = LinkedHashMap()
        if (mCachedVaccinations!![vaccination.scheduleId] == null)
            mCachedVaccinations!![vaccination.scheduleId] = LinkedHashMap()
        mCachedVaccinations!![vaccination.scheduleId]!![vaccination.id] = vaccination
    }

}

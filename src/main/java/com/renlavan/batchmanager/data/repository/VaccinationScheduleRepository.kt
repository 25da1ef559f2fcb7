/*
 * Puts an in-memory cache and a local source in front of a remote source for vaccination
 * schedules, with the cache keyed by schedule id and tied to one batch id at a time. List reads
 * try the cache, then the local source, then the remote one; after refreshData they go straight to
 * the remote source, whose list replaces that id's local rows and rebuilds the cache. Writes go to
 * the local source, then the remote one, then patch the cache if it is loaded. Every list read
 * also registers a remote observer that pushes later lists to the caller and rewrites local
 * storage the same way.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource.DataItemCallback
import com.renlavan.batchmanager.data.BaseDataSource.DataLoadCallback
import com.renlavan.batchmanager.data.VaccinationScheduleDataSource
import com.renlavan.batchmanager.data.models.VaccinationSchedule

class VaccinationScheduleRepository private constructor(
    private val mRemoteDataSource: VaccinationScheduleDataSource,
    private val mLocalDataSource: VaccinationScheduleDataSource
) : VaccinationScheduleDataSource {
    /**
     * Null means nothing is loaded; a LinkedHashMap keeps the order in which schedules were first
     * cached, and that order is the order of lists served from the cache.
     */
    private var mCachedSchedules: MutableMap<String, VaccinationSchedule>? = null
    /**
     * The id whose schedules the cache holds.
     */
    private var mCachedId: String? = null
    /**
     * Set only by refreshData and cleared only when a remote list arrives with data, so after an
     * empty or failed remote load the next list read asks the remote source again.
     */
    private var isCacheDirty = false
    /**
     * Only one listener is held; setDataUpdateCallback replaces it, and only saveSchedule and
     * updateSchedule fire it.
     */
    private var mListener: VaccinationScheduleDataSource.DataUpdatedListener? = null

    override fun getAllSchedules(
        batchId: String,
        callback: DataLoadCallback<VaccinationSchedule>
    ) {
        // Each call registers another remote observer for batchId, so callback can receive
        // onDataLoaded more than once: from the read below and from every later push.
        observeSchedule(callback,batchId)
        // Another id's schedules are not this one's: the cache starts afresh.
        if (mCachedId != batchId) mCachedSchedules = null
        mCachedId = batchId
        // Example: cache holds batch "A" and is clean, so a call for "A" gets a new ArrayList of
        // the cached values without touching either source.
        if (mCachedSchedules != null && !isCacheDirty) {
            callback.onDataLoaded(ArrayList(mCachedSchedules!!.values))
        } else if (isCacheDirty) {
            // Dirty beats a loaded cache, so the cache and the local source are both skipped.
            getSchedulesFromRemoteSource(batchId,callback)
        } else {
            // Reached on first load, after a batch switch or after clearCache.
            mLocalDataSource.getAllSchedules(batchId, object : DataLoadCallback<VaccinationSchedule> {
                override fun onDataLoaded(data: List<VaccinationSchedule>) {
                    callback.onDataLoaded(data)
                    // Cache results from local source
                    refreshScheduleCache(data)
                }

                // Only an empty local result falls through to the remote source; a local error is
                // passed on and the remote source is not tried.
                override fun onEmptyData() {
                    getSchedulesFromRemoteSource(batchId,callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            })
        }
    }

    /**
     * The cache lookup ignores batchId and isCacheDirty, and items found in the local or remote
     * source are not added to the cache.
     */
    override fun getSchedule(
        id: String,
        batchId: String,
        callback: DataItemCallback<VaccinationSchedule>
    ) {
        // Try cache first
        if (mCachedSchedules != null && mCachedSchedules!![id] != null) {
            callback.onDataItemLoaded(mCachedSchedules!![id]!!)
            return
        }

        // Fetch from local data source
        mLocalDataSource.getSchedule(id,batchId, object : DataItemCallback<VaccinationSchedule> {
            override fun onDataItemLoaded(data: VaccinationSchedule) {
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                mRemoteDataSource.getSchedule(id, batchId,object :
                    DataItemCallback<VaccinationSchedule> {
                    override fun onDataItemLoaded(data: VaccinationSchedule) {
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

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * The data.id must be non-null when the cache is loaded; when the map is null the safe call
     * skips put, so its arguments, including data.id!!, are never evaluated.
     */
    override fun saveSchedule(data: VaccinationSchedule) {
        mLocalDataSource.saveSchedule(data)
        mRemoteDataSource.saveSchedule(data)

        // Update cache
        mCachedSchedules?.put(data.id!!, data)
        notifyDataChanged()
    }

    override fun updateSchedule(data: VaccinationSchedule) {
        mLocalDataSource.updateSchedule(data)
        mRemoteDataSource.updateSchedule(data)

        // Update cache
        mCachedSchedules?.put(data.id!!, data)
        notifyDataChanged()
    }

    /**
     * Nothing is fetched here; the flag only changes the path of the next getAllSchedules.
     */
    override fun refreshData() {
        isCacheDirty = true
    }

    /**
     * clear leaves an empty map rather than null, so a clean getAllSchedules afterwards calls
     * onDataLoaded with an empty list instead of onEmptyData.
     */
    override fun deleteAllSchedules(farmId: String) {
        // Delete from local and remote
        mLocalDataSource.deleteAllSchedules(farmId)
        mRemoteDataSource.deleteAllSchedules(farmId)
        // Clear cache
        mCachedSchedules?.clear()
    }

    override fun deleteSchedule(id: String, batchId: String) {
        mLocalDataSource.deleteSchedule(id,batchId)
        mRemoteDataSource.deleteSchedule(id, batchId)

        // Remove from cache
        mCachedSchedules?.remove(id)
    }

    /**
     * mCachedId is kept, so the next read for the same id goes to the local source.
     */
    override fun clearCache() {
        mCachedSchedules = null
    }

    override fun notifyDataChanged() {
        mListener?.onDataUpdated()

    }

    private fun getSchedulesFromRemoteSource(
        farmId: String,
        callback: DataLoadCallback<VaccinationSchedule>
    ) {
        mRemoteDataSource.getAllSchedules(farmId, object :
            DataLoadCallback<VaccinationSchedule> {
            // The local source is rewritten and the cache rebuilt before callback sees the data,
            // and the dirty flag is reset only after both.
            override fun onDataLoaded(data: List<VaccinationSchedule>) {
                refreshScheduleLocalDataSource(farmId, data)
                callback.onDataLoaded(data)
                isCacheDirty = false // Reset cache flag
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    private fun refreshScheduleLocalDataSource(farmId: String, schedules: List<VaccinationSchedule>) {
        // Dropping the cache first means the rebuilt cache holds only the remote list, with no ids
        // left from earlier loads; the list of another id than the cached one is not cached.
        mCachedSchedules = null  // Clear cache

        mLocalDataSource.deleteAllSchedules(farmId)
        for (schedule in schedules) {
            mLocalDataSource.saveSchedule(schedule)
        }

        // Example: the cache holds "A" and an observer for "B" delivers; the cache is left null
        // and B's local rows are rewritten, so the next read for "A" goes to the local source.
        if (farmId == mCachedId) refreshScheduleCache(schedules)
    }

    /**
     * Merges into any existing map; on duplicate ids the later schedule in the list wins.
     */
    private fun refreshScheduleCache(schedules: List<VaccinationSchedule>) {
        if (mCachedSchedules == null) {
            mCachedSchedules = LinkedHashMap()
        }

        for (schedule in schedules) {
            mCachedSchedules!![schedule.id!!] = schedule
        }

    }

    /**
     * Pass-through to both sources; the cache and the listener are not touched.
     */
    override fun useSchedule(batchId: String, schedule: VaccinationSchedule) {
        mLocalDataSource.useSchedule(batchId, schedule)
        mRemoteDataSource.useSchedule(batchId, schedule)
    }

    override fun removeSchedule(batchId: String, scheduleId: String) {
        mLocalDataSource.removeSchedule(batchId, scheduleId)
        mRemoteDataSource.removeSchedule(batchId, scheduleId)
    }

    override fun observeSchedule(
        callback: DataLoadCallback<VaccinationSchedule>,
        farmId: String
    ) {
        mRemoteDataSource.observeSchedule(object :
            DataLoadCallback<VaccinationSchedule> {
            // Unlike getSchedulesFromRemoteSource, callback hears first and the dirty flag is left
            // as it is.
            override fun onDataLoaded(data: List<VaccinationSchedule>) {
                callback.onDataLoaded(data)
                refreshScheduleLocalDataSource(farmId, data)
            }

            // Empty pushes and errors from the observer are dropped, so callback only ever hears
            // of non-empty lists this way.
            override fun onEmptyData() {}
            override fun onError(message: String) {}
        }, farmId)
    }

    fun setDataUpdateCallback(listener: VaccinationScheduleDataSource.DataUpdatedListener) {
        mListener = listener
    }

    companion object {
        private var INSTANCE: VaccinationScheduleRepository? = null

        /**
         * The sources passed on later calls are ignored once an instance exists.
         */
        fun getInstance(
            remoteDataSource: VaccinationScheduleDataSource,
            localDataSource: VaccinationScheduleDataSource
        ): VaccinationScheduleRepository {
            if (INSTANCE == null) {
                INSTANCE = VaccinationScheduleRepository(
                    remoteDataSource,
                    localDataSource
                )
            }
            return INSTANCE!!
        }
    }
}

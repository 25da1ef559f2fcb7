/*
 * Reads and writes a batch's death records through DeathDao behind the DeathDataSource contract.
 * Each read pairs a disk task with a post to the main thread. Writes are queued on the disk
 * executor with no callback, so a caller cannot tell when one has landed. The refresh, cache and
 * observe hooks do nothing here, and one shared instance comes from getInstance.
 */
package com.renlavan.batchmanager.data.local

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.DeathDataSource
import com.renlavan.batchmanager.data.local.dao.DeathDao
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.utils.executors.AppExecutors

/**
 * The device's copy of the deaths. The DAO runs on the disk executor and answers come back on the
 * main thread.
 */
class DeathLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val mDeathDao: DeathDao
) : DeathDataSource {

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Death>) {
        mAppExecutors.diskIO().execute {
            val list = mDeathDao.listDeaths(batchId)
            mAppExecutors.mainThread().execute {
                // Exactly one callback fires: an empty list goes to onEmptyData, never to
                // onDataLoaded with no items.
                if (list.isNotEmpty()) callback.onDataLoaded(list) else callback.onEmptyData()
            }
        }
    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Death>) {
        mAppExecutors.diskIO().execute {
            val death = mDeathDao.getDeathById(id)
            mAppExecutors.mainThread().execute {
                // An id with no row gives onDataItemNotAvailable.
                if (death != null) callback.onDataItemLoaded(death) else callback.onDataItemNotAvailable()
            }
        }
    }

    override fun saveData(data: Death) {
        // Queued and not awaited, so whether a getAll issued straight after sees this row depends
        // on the order in which the disk executor runs its tasks.
        mAppExecutors.diskIO().execute { mDeathDao.insertDeath(data) }
    }

    override fun updateData(data: Death) {
        mAppExecutors.diskIO().execute { mDeathDao.updateDeath(data) }
    }

    override fun deleteDataItem(item: Death, batchId: String) {
        mAppExecutors.diskIO().execute { mDeathDao.deleteDeathById(item.id) }
    }

    override fun deleteAllData(batchId: String) {
        mAppExecutors.diskIO().execute { mDeathDao.deleteDeaths(batchId) }
    }

    override fun getMortalityRate(batchId: String, callback: DeathDataSource.OnMortalityRate) {
        mAppExecutors.diskIO().execute {
            val rate = mDeathDao.getMortalityRate(batchId)
            // Posts the summed death count, which is 0 when the batch has none; rows of 3 and 2
            // deaths give 5.
            mAppExecutors.mainThread().execute { callback.onMortalityLoaded(rate) }
        }
    }

    override fun refreshData() {
    }

    override fun notifyDataChanged() {
    }

    override fun clearCache() {
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Death>, vararg referenceIds: String) {
    }

    companion object {
        @Volatile
        private var INSTANCE: DeathLocalDataSource? = null

        fun getInstance(appExecutors: AppExecutors, deathDao: DeathDao): DeathLocalDataSource {
            // Only the first call builds the instance; later calls return it and ignore their
            // arguments.
            if (INSTANCE == null) INSTANCE = DeathLocalDataSource(appExecutors, deathDao)
            return INSTANCE!!
        }
    }
}

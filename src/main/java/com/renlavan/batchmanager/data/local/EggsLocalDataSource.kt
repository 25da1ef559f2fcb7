/*
 * Reads and writes a batch's egg records through EggsDao behind the EggsDataSource contract. Reads
 * pair a disk task with a post to the main thread, writes are queued on the disk executor with no
 * completion signal, and the refresh, cache and observe hooks do nothing. getTotalEggs adds
 * per-batch sums, and a single instance is shared through getInstance.
 */
package com.renlavan.batchmanager.data.local

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.EggsDataSource
import com.renlavan.batchmanager.data.local.dao.EggsDao
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.utils.executors.AppExecutors

/**
 * The device's copy of the egg records. The DAO runs on the disk executor and answers come back
 * on the main thread.
 */
class EggsLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val mEggsDao: EggsDao
) : EggsDataSource {

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Eggs>) {
        mAppExecutors.diskIO().execute {
            val list = mEggsDao.listEggs(batchId)
            mAppExecutors.mainThread().execute {
                // An empty result goes to onEmptyData instead of to onDataLoaded.
                if (list.isNotEmpty()) callback.onDataLoaded(list) else callback.onEmptyData()
            }
        }
    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Eggs>) {
        mAppExecutors.diskIO().execute {
            val eggs = mEggsDao.getEggsById(id)
            mAppExecutors.mainThread().execute {
                if (eggs != null) callback.onDataItemLoaded(eggs) else callback.onDataItemNotAvailable()
            }
        }
    }

    override fun saveData(data: Eggs) {
        // The DAO's REPLACE strategy means that saving a record whose key already exists
        // overwrites that row rather than failing.
        mAppExecutors.diskIO().execute { mEggsDao.insertEggs(data) }
    }

    override fun updateData(data: Eggs) {
        mAppExecutors.diskIO().execute { mEggsDao.updateEggs(data) }
    }

    override fun deleteDataItem(item: Eggs, batchId: String) {
        mAppExecutors.diskIO().execute { mEggsDao.deleteEggsById(item.id) }
    }

    override fun deleteAllData(batchId: String) {
        mAppExecutors.diskIO().execute { mEggsDao.deleteEggs(batchId) }
    }

    override fun getTotalEggs(batchId: String, callback: EggsDataSource.OnEggsTotal) {
        mAppExecutors.diskIO().execute {
            val total = mEggsDao.getTotalEggs(batchId)
            // The EggCount carries the summed eggs and damage, each 0 for a batch with no rows;
            // records of 30/2 and 25/1 give 55 and 3.
            mAppExecutors.mainThread().execute { callback.onTotal(total) }
        }
    }

    override fun refreshData() {
    }

    override fun notifyDataChanged() {
    }

    override fun clearCache() {
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Eggs>, vararg referenceIds: String) {
    }

    companion object {
        @Volatile
        private var INSTANCE: EggsLocalDataSource? = null

        fun getInstance(appExecutors: AppExecutors, eggsDao: EggsDao): EggsLocalDataSource {
            // The first call wins: executors and DAOs passed on later calls are ignored.
            if (INSTANCE == null) INSTANCE = EggsLocalDataSource(appExecutors, eggsDao)
            return INSTANCE!!
        }
    }
}

/*
 * Serves batch data from a local DAO by running every query on the disk-IO executor and handing
 * results back through callbacks posted to the main-thread executor. Saving, updating and deleting
 * a batch also start a sync pass, which hands this object to the shared Sync instance as a
 * Syncable. The Syncable getters expose pending rows and the last server id, and the handle
 * methods write server responses back into the same DAO. One shared instance is created lazily,
 * and several interface methods are left as no-ops.
 */
package com.renlavan.batchmanager.data.local

import com.google.gson.Gson
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.local.dao.BatchDao
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchRecords
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.sync.Sync
import com.renlavan.batchmanager.data.sync.Syncable
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.executors.AppExecutors
import org.json.JSONArray
import org.json.JSONException

class BatchLocalDataSource private constructor(private val mAppExecutors: AppExecutors,
                                               private val batchDao: BatchDao) : BatchDataSource, Syncable<Batch?> {

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it in
         * the unlocked first check.
         */
        @Volatile
        private var INSTANCE: BatchLocalDataSource? = null

        /**
         * Double-checked locking: the outer check skips the lock once an instance exists, and the
         * inner check stops two racing threads from both constructing one. Arguments passed after
         * the first call are ignored.
         */
        fun getInstance(appExecutors: AppExecutors, batchDao: BatchDao): BatchLocalDataSource {
            if (INSTANCE == null) {
                synchronized(BatchLocalDataSource::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = BatchLocalDataSource(appExecutors, batchDao)
                    }
                }
            }
            return INSTANCE as BatchLocalDataSource
        }
    }

    override fun refreshBatches() {}
    /**
     * farmId is not used here: all batches are queried. An empty result is reported through
     * onDataNotAvailable, never as an empty load.
     */
    override fun getAllBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        mAppExecutors.diskIO().execute {
            val batches = batchDao.getAllBatches()
            mAppExecutors.mainThread().execute {
                if (!batches.isEmpty()) {
                    callback.onBatchesLoaded(batches)
                } else {
                    callback.onDataNotAvailable()
                }
            }
        }
    }

    /**
     * Unlike getAllBatches, this query is filtered by farmId. An empty list again maps to
     * onDataNotAvailable.
     */
    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        mAppExecutors.diskIO().execute {
            val batches = batchDao.getArchivedBatches(farmId)
            mAppExecutors.mainThread().execute {
                if (!batches.isEmpty()) {
                    callback.onBatchesLoaded(batches)
                } else {
                    callback.onDataNotAvailable()
                }
            }
        }
    }

    override fun observeMyBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {}
    override fun observeOtherBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {}
    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {
        mAppExecutors.diskIO().execute {
            val batch = batchDao.getBatchById(batchId)
            // A null row from the DAO becomes onDataNotAvailable.
            mAppExecutors.mainThread().execute { if (batch != null) callback.onBatchLoaded(batch) else callback.onDataNotAvailable() }
        }
    }

    /**
     * Runs as insert, then post the callback, then sync, all on the disk thread. Because the
     * callback is only posted, it may run before, during or after the sync pass. The insert comes
     * first so the new row is already stored when sync runs.
     */
    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        val runnable = Runnable {
            batchDao.insertBatch(batch)
            mAppExecutors.mainThread().execute { callback.onBatchCreated(batch.getId()) }
            sync()
        }
        mAppExecutors.diskIO().execute(runnable)
    }

    override fun closeBatch(batchId: String) {}
    /**
     * No callback is given, so callers cannot tell when the update or the following sync has
     * finished.
     */
    override fun updateBatch(batch: Batch) {
        mAppExecutors.diskIO().execute {
            batchDao.updateBatch(batch)
            sync()
        }
    }

    /**
     * Runs on the disk executor and starts no sync pass.
     */
    override fun deleteAllMyBatches(farmId: String) {
        mAppExecutors.diskIO().execute { batchDao.deleteAllMyBatches(farmId) }
    }

    override fun deleteAllOtherBatches(farmId: String) {
        mAppExecutors.diskIO().execute { batchDao.deleteAllOtherBatches(farmId) }
    }

    /**
     * Removes the batch row and every record table keyed by this batchId in one runnable, then
     * syncs so the change is picked up.
     */
    override fun deleteBatch(batchId: String) {
        mAppExecutors.diskIO().execute {
            batchDao.deleteVaccinationChecks(batchId)
            batchDao.deleteBatchById(batchId)
            batchDao.deleteDeaths(batchId)
            batchDao.deleteEggs(batchId)
            batchDao.deleteExpenses(batchId)
            batchDao.deleteFeeds(batchId)
            batchDao.deleteSales(batchId)
            sync()
        }
    }

    /**
     * The callback fires only after the insert returns. It carries no id from the DAO.
     */
    override fun addUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String?>) {
        mAppExecutors.diskIO().execute {
            batchDao.addBatchUser(user)
            mAppExecutors.mainThread().execute {
                callback.onDataItemLoaded("")
            }
        }
    }

    override fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String?>) {
        mAppExecutors.diskIO().execute {
            batchDao.removeBatchUser(user.batchId, user.userId)
            mAppExecutors.mainThread().execute { callback.onDataItemLoaded("") }
        }
    }

    /**
     * The list goes to onDataLoaded even when empty. There is no not-available branch.
     */
    override fun getBatchUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser?>) {
        mAppExecutors.diskIO().execute {
            val users = batchDao.getBatchUsers(batchId)
            mAppExecutors.mainThread().execute { callback.onDataLoaded(users) }
        }
    }

    override fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser?>) {}
    /**
     * A null result is reported through onDataItemNotAvailable.
     */
    override fun getBatchUser(batchId: String, userId: String, callback: BaseDataSource.DataItemCallback<BatchUser?>) {
        mAppExecutors.diskIO().execute {
            val user = batchDao.getBatchUser(batchId, userId)
            mAppExecutors.mainThread().execute {
                if (user != null) {
                    callback.onDataItemLoaded(user)
                } else {
                    callback.onDataItemNotAvailable()
                }
            }
        }
    }

    /**
     * Returns the same object that was passed in, not a re-read row.
     */
    override fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser?>) {
        mAppExecutors.diskIO().execute {
            batchDao.updateBatchUser(user)
            mAppExecutors.mainThread().execute {
                callback.onDataItemLoaded(user)
            }
        }
    }

    override fun deleteAllBatchUsers(batchId: String) {
        mAppExecutors.diskIO().execute { batchDao.deleteALlBatchUsers(batchId) }
    }

    /**
     * Key this source reports to Sync as its table.
     */
    override fun getTable(): String {
        return "batches"
    }

    /**
     * These Syncable getters call the DAO directly on the caller's thread, with no executor hop.
     * sync() itself is only called from disk-IO runnables.
     */
    override fun getNew(): List<Batch> {
        return batchDao.new
    }

    override fun getUpdated(): List<Batch> {
        return batchDao.updated
    }

    override fun getLocalData(): List<Batch> {
        return batchDao.local
    }

    override fun getTrash(): List<Long?> {
        return batchDao.trash
    }

    override fun getLastServerId(): Long {
        return batchDao.lastServerId
    }

    /**
     * Each element is parsed with Gson and rebuilt before insert. A JSONException on one element
     * is logged and the loop moves on to the next.
     */
    override fun handleNewData(newData: JSONArray) {
        val gson = Gson()
        for (i in 0 until newData.length()) {
            try {
                val serverBatch = gson.fromJson(newData[i].toString(), Batch::class.java)
                // Rebuilt field by field so the stored farm id comes from PreferenceUtils, not
                // from the server payload.
                val batch = Batch(serverBatch.id, serverBatch.serverId, serverBatch.date, serverBatch.name,
                        serverBatch.supplier, serverBatch.quantity, serverBatch.rate, serverBatch.type,
                        serverBatch.age, serverBatch.vaccinationSchedule, serverBatch.status,
                        serverBatch.lastModified, serverBatch.userId, PreferenceUtils.getFarmId())
                // closeDate is not a constructor argument, so it is copied separately.
                batch.closeDate = serverBatch.closeDate
                batchDao.insertBatch(batch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unlike handleNewData, the parsed batch is stored as received, including the farm id it
     * carries.
     */
    override fun handleModified(modified: JSONArray) {
        val gson = Gson()
        for (i in 0 until modified.length()) {
            try {
                val batch = gson.fromJson(modified[i].toString(), Batch::class.java)
                batchDao.updateBatch(batch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each entry names a local id plus the serverId and lastModified the server assigned. The row
     * is re-read and rewritten with only those two values changed. Example:
     * {"id":"a1","serverId":42,"lastModified":900} gives row a1 serverId 42 and lastModified 900,
     * with every other field kept.
     */
    override fun handleSynced(synced: JSONArray) {
        var i = 0
        while (i < synced.length()) {
            try {
                val batchId = synced.getJSONObject(i).getString("id")
                val serverId = synced.getJSONObject(i).getLong("serverId")
                val lastModified = synced.getJSONObject(i).getLong("lastModified")
                val oldBatch = batchDao.getBatchById(batchId)
                val newBatch = Batch(oldBatch.id, serverId, oldBatch.date, oldBatch.name,
                        oldBatch.supplier, oldBatch.quantity, oldBatch.rate, oldBatch.type,
                        oldBatch.age, oldBatch.vaccinationSchedule, oldBatch.status,
                        lastModified, oldBatch.userId, PreferenceUtils.getFarmId())
                newBatch.closeDate = oldBatch.closeDate
                batchDao.updateBatch(newBatch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The increment sits outside the try, so an entry with a missing key is skipped rather
            // than retried forever.
            i++
        }
    }

    /**
     * Same rewrite as handleSynced, but only lastModified changes and the stored serverId is kept.
     */
    override fun handleUpdates(updates: JSONArray) {
        var i = 0
        while (i < updates.length()) {
            try {
                val id = updates.getJSONObject(i).getString("id")
                val lastModified = updates.getJSONObject(i).getLong("lastModified")
                val oldBatch = batchDao.getBatchById(id)
                val newBatch = Batch(oldBatch.id, oldBatch.serverId, oldBatch.date, oldBatch.name,
                        oldBatch.supplier, oldBatch.quantity, oldBatch.rate, oldBatch.type,
                        oldBatch.age, oldBatch.vaccinationSchedule, oldBatch.status,
                        lastModified, oldBatch.userId, PreferenceUtils.getFarmId())
                newBatch.closeDate = oldBatch.closeDate
                batchDao.updateBatch(newBatch)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            i++
        }
    }

    /**
     * Only the batch row is deleted for each id. Unlike deleteBatch, no related record tables are
     * cleared.
     */
    override fun handleTrash(trash: Array<String?>) {
        for (id in trash) {
            batchDao.deleteBatchById(id)
        }
    }

    override fun clearMemoryCache(notify: Boolean) {}
    override fun notifyDataChanged() {}
    override fun notifyRepository() {}
    /**
     * today is read once, so every query uses the same date even if midnight passes mid-loop. Each
     * batch's rows are appended to shared lists. Example: two batches with 3 and 1 feed rows give
     * records.feeds a size of 4. The result is posted to the main thread.
     */
    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
        val runnable = Runnable {
            val today = DateUtils.today()
            val records = BatchRecords()
            records.batches = batchDao.allBatches
            for (batch in records.batches) {
                records.feeds.addAll(batchDao.todayFeeds(batch.id, today))
                records.water.addAll(batchDao.todayWater(batch.id, today))
                records.weight.addAll(batchDao.todayWeight(batch.id, today))
                records.mortality.addAll(batchDao.todayDeaths(batch.id, today))
                records.eggs.addAll(batchDao.todayEggs(batch.id, today))
            }
            mAppExecutors.mainThread().execute { onResults(records) }
        }
        mAppExecutors.diskIO().execute(runnable)
    }

    // <editor-fold desc="helper">
    private fun sync() {
        // Passes this object as the Syncable for the sync pass. Called only from runnables already
        // on the disk executor.
        Sync.getInstance().sync(this)
    } // </editor-fold>
}

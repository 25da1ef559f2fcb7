/*
 * Implements BatchDataSource as one shared object whose batches live in a companion-level map
 * keyed by batch id. saveBatch and updateBatch put a batch under its id, replacing any earlier
 * entry, and deleteBatch removes it. getAllBatches answers through its callback that no data is
 * available. The object is created lazily on the first read of instance, and the map belongs to
 * the companion, so all reads and writes go to the same entries.
 */
package com.renlavan.batchmanager.data.remote

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchRecords
import com.renlavan.batchmanager.data.models.BatchUser

/**
 * Implementation of a remote data source with static access to the data for easy testing.
 */
class BatchRemoteDataSource private constructor() : BatchDataSource {


    override fun observeMyBatches(
        farmId: String,
        callback: BatchDataSource.LoadBatchesCallback
    ) {

    }

    override fun observeOtherBatches(
        farmId: String,
        callback: BatchDataSource.LoadBatchesCallback
    ) {

    }

    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
    }

    override fun getAllBatches(
        farmId: String,
        callback: BatchDataSource.LoadBatchesCallback
    ) {
        // Always reports no data, whatever batchesServiceData holds.
        callback.onDataNotAvailable()
    }


    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {
        // Looks the id up in the shared map; an unknown id gives null.
        val batch = batchesServiceData[batchId]
    }

    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        // Because the map is keyed by batch.id, saving a second batch with the same id overwrites
        // the first and keeps the first one's place in the LinkedHashMap's insertion order.
        batchesServiceData[batch.id] = batch
    }

    override fun updateBatch(batch: Batch) {
        batchesServiceData[batch.id] = batch
    }


    override fun deleteAllBatchUsers(batchId: String) {

    }

    override fun deleteAllMyBatches(farmId: String) {

    }

    override fun deleteAllOtherBatches(farmId: String) {

    }

    override fun closeBatch(batchId: String) {

    }

    override fun deleteBatch(batchId: String) {
        // Removing an id that is not in the map leaves the map unchanged.
        batchesServiceData.remove(batchId)
    }

    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
        TODO("Not yet implemented")
    }

    override fun refreshBatches() {

    }

    // batch users

    override fun addUser(
        user: BatchUser,
        callback: BaseDataSource.DataItemCallback<String>
    ) {

    }

    override fun getBatchUsers(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<BatchUser>
    ) {

    }

    override fun observeBatchesUsers(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<BatchUser>
    ) {

    }

    override fun getBatchUser(
        batchId: String,
        userId: String,
        callback: BaseDataSource.DataItemCallback<BatchUser>
    ) {

    }

    override fun updateBatchUser(
        user: BatchUser,
        callback: BaseDataSource.DataItemCallback<BatchUser>
    ) {

    }

    override fun removeUser(
        user: BatchUser,
        callback: BaseDataSource.DataItemCallback<String>
    ) {

    }

    override fun clearMemoryCache(notify: Boolean) {

    }

    override fun notifyDataChanged() {

    }
    companion object {

        private const val SERVICE_LATENCY_IN_MILLIS = 3000

        private var INSTANCE: BatchRemoteDataSource? = null

        /**
         * LinkedHashMap keeps batches in insertion order; the 2 is only the starting capacity, and
         * the map grows past it.
         */
        private val batchesServiceData = LinkedHashMap<String, Batch>(2)

        /**
         * Built on the first read and reused after that; the private constructor makes this the
         * only way to get an instance.
         */
        val instance: BatchRemoteDataSource
            get() {
                if (INSTANCE == null) {
                    INSTANCE =
                        BatchRemoteDataSource()
                }
                return INSTANCE!!
            }

        init {
            addBatch("2017-08-08", "House One", "Biyinzika", 2500, 4000.0, "Layers")
            addBatch("2017-07-07", "House Two", "UgaChick", 2000, 3000.0, "Broilers")
        }

        private fun addBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String) {
        }
    }
}

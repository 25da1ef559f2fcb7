/*
 * Keeps sales records in the local database through a SalesDao and also acts as the sales table
 * for the Sync component. Reads that return LiveData go straight to the DAO. One-shot reads and
 * writes run on the disk executor, and any results or onFinish callbacks are posted back to the
 * main thread. Save, update and single-item delete queue their DAO write and then start a sync of
 * this source. During a sync the server's replies come back through the handle methods, which
 * parse each JSON entry and write it into the same DAO synchronously on whatever thread calls
 * them.
 */
package com.renlavan.batchmanager.data.local

import androidx.lifecycle.LiveData

import com.google.gson.Gson
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.SalesDataSource
import com.renlavan.batchmanager.data.local.dao.SalesDao
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.sync.Sync
import com.renlavan.batchmanager.data.sync.Syncable
import com.renlavan.batchmanager.utils.executors.AppExecutors

import org.json.JSONArray
import org.json.JSONException

class SalesLocalSource private constructor(
    internal val mAppExecutors: AppExecutors,
    internal val mSalesDao: SalesDao
) : SalesDataSource, Syncable<Sale> {

    companion object {
        @Volatile
        private var INSTANCE: SalesLocalSource? = null

        /**
         * Returns the one cached instance. The arguments are used only when no instance exists
         * yet, so later calls get the first object no matter what they pass.
         */
        fun getInstance(appExecutors: AppExecutors, salesDao: SalesDao): SalesLocalSource {
            if (INSTANCE == null)
                INSTANCE = SalesLocalSource(appExecutors, salesDao)
            return INSTANCE!!
        }
    }

    /**
     * Sums the batch's sales on the disk executor. The total is delivered on the main thread only
     * when it is zero or more, so a negative result from the DAO means onTotal is never called.
     */
    override fun getTotalSales(batchId: String, callback: SalesDataSource.OnTotalSales) {
        mAppExecutors.diskIO().execute {
            val total = mSalesDao.totalSales(batchId)
            mAppExecutors.mainThread().execute {
                if (total >= 0) callback.onTotal(total)
            }
        }
    }

    /**
     * Inserts the sale in the background. onFinish, when given, runs on the main thread only after
     * the DAO insert has returned.
     */
    fun insertSale(sale: Sale, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mSalesDao.insertSale(sale)
            if (onFinish != null) mAppExecutors.mainThread().execute { onFinish() }
        }
    }

    fun insertAllSales(sales: List<Sale>) {
        mAppExecutors.diskIO().execute { mSalesDao.insertAllSales(sales) }
    }

    fun listFarmSales(farmId: String): LiveData<List<Sale>> {
        return mSalesDao.listFarmSales(farmId)
    }

    /**
     * A filter whose type is exactly "Batch" is matched by batch id within from..to. Any other
     * type string, including a differently cased one, uses the general filterSales query with the
     * same id and range.
     */
    fun filterSales(filter: Filter): LiveData<List<Sale>> {
        if (filter.type == "Batch") return mSalesDao.filterBatchSales(filter.id, filter.from, filter.to)
        return mSalesDao.filterSales(filter.id, filter.from, filter.to)
    }

    fun listBatchSales(batchId: String): LiveData<List<Sale>> {
        return mSalesDao.listBatchSales(batchId)
    }

    fun getSaleById(id: String): LiveData<Sale> {
        return mSalesDao.getLiveSaleById(id)
    }

    fun updateSale(sale: Sale, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mSalesDao.updateSale(sale)
            if (onFinish != null) mAppExecutors.mainThread().execute { onFinish() }
        }
    }

    fun deleteAllForBatch(batchId: String) {
        mAppExecutors.diskIO().execute {
            mSalesDao.deleteAllForBatch(batchId)
        }
    }

    fun deleteAllForFarm(farmId: String) {
        mAppExecutors.diskIO().execute {
            mSalesDao.deleteFarmSales(farmId)
        }
    }

    override fun getTable(): String = "sales"

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Sale>, vararg referenceIds: String) {
    }

    override fun notifyDataChanged() {
    }

    /**
     * Loads the batch's sales off the main thread. An empty list goes to onEmptyData instead of
     * onDataLoaded, so the callback gets exactly one of the two.
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Sale>) {
        mAppExecutors.diskIO().execute {
            val sales = mSalesDao.getSales(batchId)
            mAppExecutors.mainThread().execute {
                (if (sales.isNotEmpty()) callback.onDataLoaded(sales)
                else callback.onEmptyData())
            }
        }
    }

    /**
     * The sale is passed to onDataItemLoaded as the DAO returned it, with no empty check.
     */
    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Sale>) {
        mAppExecutors.diskIO().execute {
            val sale = mSalesDao.getSaleById(id)
            mAppExecutors.mainThread().execute { callback.onDataItemLoaded(sale) }
        }
    }

    /**
     * The insert is only queued when sync() is called from the caller's thread, and sync() hands
     * this source to Sync with the flag false.
     */
    override fun saveData(data: Sale) {
        mAppExecutors.diskIO().execute { mSalesDao.insertSale(data) }
        sync()
    }

    override fun updateData(data: Sale) {
        mAppExecutors.diskIO().execute { mSalesDao.updateSale(data) }
        sync()
    }

    override fun refreshData() {
    }

    override fun deleteAllData(batchId: String) {
        mAppExecutors.diskIO().execute { mSalesDao.deleteSales(batchId) }
    }

    override fun deleteDataItem(item: Sale, batchId: String) {
        mAppExecutors.diskIO().execute { mSalesDao.deleteSaleById(item.id) }
        sync()
    }

    override fun clearCache() {
    }

    override fun notifyRepository() {
    }

    /**
     * These Syncable hooks query the DAO synchronously on the calling thread, unlike the
     * executor-based methods above.
     */
    override fun getNew(): List<Sale> {
        return mSalesDao.getNew()
    }

    override fun getUpdated(): List<Sale> {
        return mSalesDao.getUpdated()
    }

    override fun getLocalData(): List<Sale> {
        return mSalesDao.getLocal()
    }

    override fun getTrash(): List<Long> {
        return mSalesDao.getTrash()
    }

    override fun getLastServerId(): Long {
        return mSalesDao.getLastServerId()
    }

    /**
     * Each array element is turned back into JSON text and parsed by Gson into a Sale. It is
     * copied field by field into a fresh Sale and inserted. A JSONException on one element is
     * printed and the loop goes on to the next.
     */
    override fun handleNewData(newData: JSONArray) {
        val gson = Gson()
        for (i in 0 until newData.length()) {
            try {
                val newSale = gson.fromJson(newData.get(i).toString(), Sale::class.java)
                val sale = Sale(id = newSale.id,
                    batchId = newSale.batchId,
                    farmId = newSale.farmId,
                    date = newSale.date,
                    item = newSale.item,
                    rate = newSale.rate,
                    quantity = newSale.quantity,
                    customer = newSale.customer,
                    serverId = newSale.serverId,
                    status = newSale.status,
                    lastModified = newSale.lastModified)
                mSalesDao.insertSale(sale)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun handleModified(modified: JSONArray) {
        val gson = Gson()
        for (i in 0 until modified.length()) {
            try {
                // The parsed object replaces the local row as is, so every field, serverId and
                // lastModified included, comes from the server entry.
                val editedSale = gson.fromJson(modified.get(i).toString(), Sale::class.java)
                mSalesDao.updateSale(editedSale)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each entry must hold id, serverId and lastModified. The local sale with that id is rewritten
     * with the server's two values, and every other field is kept. For example, a local sale "a"
     * with serverId 0 and the entry {"id":"a","serverId":42,"lastModified":1700} ends up with
     * serverId 42 and lastModified 1700.
     */
    override fun handleSynced(synced: JSONArray) {
        for (i in 0 until synced.length()) {
            try {
                val id = synced.getJSONObject(i).getString("id")
                val newServerId = synced.getJSONObject(i).getLong("serverId")
                val newLastModified = synced.getJSONObject(i).getLong("lastModified")
                val sale = mSalesDao.getSaleById(id)
                val updatedSale = Sale(id = sale.id,
                    batchId = sale.batchId,
                    farmId = sale.farmId,
                    date = sale.date,
                    item = sale.item,
                    rate = sale.rate,
                    quantity = sale.quantity,
                    customer = sale.customer,
                    serverId = newServerId,
                    status = sale.status,
                    lastModified = newLastModified)
                mSalesDao.updateSale(updatedSale)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Like handleSynced, but only lastModified is taken from the entry and the existing serverId
     * is kept.
     */
    override fun handleUpdates(updates: JSONArray) {
        for (i in 0 until updates.length()) {
            try {
                val id = updates.getJSONObject(i).getString("id")
                val newLastModified = updates.getJSONObject(i).getLong("lastModified")
                val sale = mSalesDao.getSaleById(id)
                val updatedSale = Sale(id = sale.id,
                    batchId = sale.batchId,
                    farmId = sale.farmId,
                    date = sale.date,
                    item = sale.item,
                    rate = sale.rate,
                    quantity = sale.quantity,
                    customer = sale.customer,
                    serverId = sale.serverId,
                    status = sale.status,
                    lastModified = newLastModified)
                mSalesDao.updateSale(updatedSale)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every listed id is deleted first, and the DAO's trash list is cleared only after the loop
     * finishes.
     */
    override fun handleTrash(trash: Array<String>) {
        for (id in trash) {
            mSalesDao.deleteSaleById(id)
        }
        mSalesDao.clearTrash()
    }

    /**
     * Hands this object to Sync so that its new, updated and trashed rows are sent and the handle
     * methods receive the replies.
     */
    private fun sync() {
        Sync.getInstance().sync(this, false)
    }
}

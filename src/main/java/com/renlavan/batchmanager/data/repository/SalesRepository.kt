/*
 * Serves sales per batch from a remote and a local data source, backed by an in-memory cache keyed
 * first by batch id and then by sale id. Reads try the cache, then the local source, then the
 * remote one, and whatever comes from the remote source is written over the local copy and cached.
 * Every write goes to both sources, patches the cache and tells the single registered listener.
 * refreshData only raises a dirty flag, which sends the next getAll to the remote source.
 * getInstance keeps one shared instance.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BaseDataSource.*
import com.renlavan.batchmanager.data.SalesDataSource
import com.renlavan.batchmanager.data.SalesDataSource.*
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.utils.Currency

class SalesRepository private constructor(
    internal val mSalesRemoteDataSource: SalesDataSource,
    private val mSalesLocalDataSource: SalesDataSource
) : SalesDataSource {

    /**
     * Batch id to (sale id to Sale); null until a batch list is first cached, and LinkedHashMap
     * keeps insertion order.
     */
    private var mCachedSales: MutableMap<String, MutableMap<String, Sale>>? = null
    /**
     * Set by refreshData and cleared only when a remote getAll answers with onDataLoaded.
     */
    private var mCacheIsDirty = false
    private var mListener: DataUpdatedListener? = null


    override fun getAll(
        batchId: String,
        callback: DataLoadCallback<Sale>
    ) {
        // Runs on every call before the cache check, so the same callback can also get later
        // remote pushes besides the reply below.
        observeData(callback, batchId)

        // A batch map that exists but is empty still counts as a hit and answers onDataLoaded with
        // an empty list.
        if (mCachedSales?.get(batchId) != null && !mCacheIsDirty) {
            val sales = mCachedSales!![batchId]!!
            // The values are copied into a new list, so later cache changes do not show in the
            // caller's list.
            callback.onDataLoaded(ArrayList(sales.values))
            return
        }

        if (mCacheIsDirty) {
            getSalesFromRemoteSource(batchId, callback)
        } else {
            // Only a local onEmptyData falls back to the remote source; a local error goes
            // straight to the caller.
            mSalesLocalDataSource.getAll(batchId,
                object : DataLoadCallback<Sale> {
                    override fun onDataLoaded(data: List<Sale>) {
                        refreshCache(batchId, data)
                        callback.onDataLoaded(data)
                    }

                    override fun onEmptyData() {
                        getSalesFromRemoteSource(batchId, callback)
                    }

                    override fun onError(message: String) {
                        callback.onError(message)
                    }
                })
        }
    }

    override fun getOne(
        id: String,
        batchId: String,
        callback: DataItemCallback<Sale>
    ) {

        // An id missing from the batch map is looked up in the sources.
        if (mCachedSales?.get(batchId) != null) {
            val sale = mCachedSales!![batchId]!![id]
            if (sale != null) {
                callback.onDataItemLoaded(sale)
                return
            }
        }

        // Local source first, then remote when the local one reports nothing; either hit is added
        // to the cache only if its batch is already cached.
        mSalesLocalDataSource.getOne(id, batchId, object : DataItemCallback<Sale> {
            override fun onDataItemLoaded(data: Sale) {
                addCacheItem(data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                mSalesRemoteDataSource.getOne(id, batchId, object : DataItemCallback<Sale> {
                    override fun onDataItemLoaded(data: Sale) {
                        addCacheItem(data)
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

            }
        })
    }

    /**
     * Saves to local and then remote, patches the cache and then notifies, so the listener sees
     * the cache already updated.
     */
    override fun saveData(data: Sale) {
        Logger.log(
            data.batchId, "added",
            data.item + " for  " + Currency.format(data.rate * data.quantity) + " to Sales"
        )

        mSalesLocalDataSource.saveData(data)
        mSalesRemoteDataSource.saveData(data)
        addCacheItem(data)
        notifyDataChanged()

    }

    override fun updateData(data: Sale) {
        Logger.log(
            data.batchId, "updated",
            data.item + " for " + Currency.format(data.rate * data.quantity) + " in sales"
        )

        mSalesLocalDataSource.updateData(data)
        mSalesRemoteDataSource.updateData(data)
        addCacheItem(data)
        notifyDataChanged()
    }

    /**
     * No fetch happens here; the next getAll bypasses both cache and local source.
     */
    override fun refreshData() {
        mCacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {
        mSalesRemoteDataSource.deleteAllData(batchId)
        mSalesLocalDataSource.deleteAllData(batchId)

        // Empties the maps of every batch, not only batchId, so the next read of any batch goes
        // back to the sources.
        mCachedSales?.clear()

        notifyDataChanged()
    }

    override fun deleteDataItem(item: Sale, batchId: String) {

        Logger.log(
            batchId, "deleted",
            item.item + " of " + PreferenceUtils.currency + " " + Currency.format(
                item.rate * item.quantity
            ) + " on " + item.date + " from Sales"
        )


        mSalesLocalDataSource.deleteDataItem(item, batchId)
        mSalesRemoteDataSource.deleteDataItem(item, batchId)


        // Nothing changes in the cache when this batch was never loaded.
        mCachedSales?.get(batchId)?.remove(item.id)

        notifyDataChanged()
    }

    override fun clearCache() {
        mCachedSales = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        if (mListener != null) {
            mListener!!.onDataUpdated()
        }
    }

    /**
     * referenceIds[0] is taken as the batch id, so at least one id must be passed.
     */
    override fun observeData(
        callback: DataLoadCallback<Sale>,
        vararg referenceIds: String
    ) {
        mSalesRemoteDataSource.observeData(object :
            DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                callback.onDataLoaded(data)
                // Each remote push drops the whole cache, replaces the local rows of the batch and
                // re-caches only this batch.
                refreshLocalDataSource(referenceIds[0], data)

            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }

        }, *referenceIds)
    }

    private fun getSalesFromRemoteSource(
        batchId: String,
        callback: DataLoadCallback<Sale>
    ) {
        mSalesRemoteDataSource.getAll(batchId, object : DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                // An empty remote list is reported as onEmptyData, and the dirty flag is still
                // cleared.
                if (data.isNotEmpty()) {
                    refreshLocalDataSource(batchId, data)
                    callback.onDataLoaded(data)
                } else {
                    callback.onEmptyData()
                }
                mCacheIsDirty = false
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    // Patches only a batch whose list was loaded: a single item does not make a batch loaded.
    internal fun addCacheItem(sale: Sale) {
        val batchId = sale.batchId
        if (mCachedSales?.get(batchId) != null) {
            mCachedSales!![sale.batchId]!![sale.id] = sale
        }
    }

    private fun refreshLocalDataSource(batchId: String, sales: List<Sale>) {
        // Cached maps of all batches go, not only this one.
        mCachedSales = null
        mSalesLocalDataSource.deleteAllData(batchId)
        for (sale in sales) {
            mSalesLocalDataSource.saveData(sale)
        }
        refreshCache(batchId, sales)
    }

    /**
     * Adds or overwrites entries and never removes one; for example local rows a and b of batch B1
     * give {B1: {a.id: a, b.id: b}}, while an empty list leaves no map for the batch.
     */
    private fun refreshCache(batchId: String, sales: List<Sale>) {

        for (data in sales) {
            val saleBatchId = data.batchId
            if (isCacheAvailable(saleBatchId)) {
                mCachedSales!![batchId]!![data.id] = data
            }
        }

    }

    /**
     * Sums quantity times rate through getAll, so the cache and source fallback rules apply; for
     * example 3 × 1.5 plus 2 × 4 gives 12.5, and empty data or an error gives 0.
     */
    override fun getTotalSales(
        batchId: String,
        callback: SalesDataSource.OnTotalSales
    ) {
        getAll(batchId, object : DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                var totalSales = 0.0f
                for (sale in data) {
                    totalSales += sale.quantity * sale.rate
                }

                callback.onTotal(totalSales)
            }

            override fun onEmptyData() {
                callback.onTotal(0f)
            }

            override fun onError(message: String) {
                callback.onTotal(0f)
            }
        })
    }


    /**
     * Only one listener is kept; a new one replaces the old.
     */
    fun setDataUpdatedListener(listener: DataUpdatedListener) {
        mListener = listener
    }

    // Ensures a cache map exists for the batch; always returns true.
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedSales == null) {
            mCachedSales = LinkedHashMap()
            mCachedSales!![batchId] = LinkedHashMap()
        }
        if (mCachedSales!![batchId] == null) mCachedSales!![batchId] = LinkedHashMap()
        return true
    }

    companion object {
        private var INSTANCE: SalesRepository? = null

        /**
         * Only the sources passed on the first call are used; later arguments are ignored.
         */
        fun getInstance(
            salesRemoteDataSource: SalesDataSource,
            salesLocalDataSource: SalesDataSource
        ): SalesRepository {
            if (INSTANCE == null) {
                INSTANCE = SalesRepository(salesRemoteDataSource, salesLocalDataSource)
            }
            return INSTANCE as SalesRepository
        }
    }
}

package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.EggsDataSource
import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.utils.Logger

/**
 * A Repository that manages the eggs
 */
class EggsRepository private constructor(
        internal val mEggsRemoteDataSource: EggsDataSource,
        private val mEggsLocalDataSource: EggsDataSource) : EggsDataSource {
    /**
     * Outer key is the batch id, inner key the item id; LinkedHashMap keeps insertion order for
     * the lists built from values.
     */
    var mCachedEggs: MutableMap<String, MutableMap<String, Eggs>>? = null
    private var mCacheIsDirty: Boolean = false
    private var mListener: EggsDataSource.DataUpdatedListener? = null

    /**
     * Get all data from cache, local or remote storage.
     *
     * @param batchId the batch whose data is loaded
     * @param callback [BaseDataSource.DataLoadCallback]
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Eggs>) {
        // Registers a remote observer on every call; remote updates reach the callback and also
        // rewrite local storage for this batch.
        observeData(callback, batchId)
        // An empty inner map still counts as a hit, so a batch entry created by isCacheAvailable
        // answers with an empty list without touching storage.
        if (mCachedEggs != null && mCachedEggs!![batchId] != null && !mCacheIsDirty) {
            callback.onDataLoaded(ArrayList(mCachedEggs!![batchId]!!.values))
            return
        }

        // Set by refreshData: skip local storage so the reply comes from remote.
        if (mCacheIsDirty) {
            getEggsFromRemoteDataSource(batchId, callback)
        } else {
            // Query the local storage if available. If not, query the network.
            mEggsLocalDataSource.getAll(batchId, object : BaseDataSource.DataLoadCallback<Eggs> {
                override fun onDataLoaded(data: List<Eggs>) {
                    refreshCache(data)
                    callback.onDataLoaded(data)
                }

                override fun onEmptyData() {
                    getEggsFromRemoteDataSource(batchId, callback)
                }

                override fun onError(message: String) {
                }
            })
        }
    }

    /**
     * Get data item from cache if available. If not, get from local or remote data source.
     *
     * @param id id of the data item
     * @param batchId the batch id to facilitate search in the cache
     * @param callback [BaseDataSource.DataItemCallback]
     */
    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Eggs>) {
        // check whether data has been cached. if not cached, search fro it in local or remote storage.
        if (mCachedEggs != null && mCachedEggs!![batchId]?.get(id) != null && !mCacheIsDirty) {
            callback.onDataItemLoaded(mCachedEggs!![batchId]!![id]!!)
            return
        }

        mEggsLocalDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Eggs> {
            override fun onDataItemLoaded(data: Eggs) {
                callback.onDataItemLoaded(data)
                // Only a batch already loaded is patched.
                mCachedEggs?.get(batchId)?.put(id, data)
            }

            override fun onDataItemNotAvailable() {
                mEggsRemoteDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Eggs> {
                    override fun onDataItemLoaded(data: Eggs) {
                        if (mCachedEggs?.get(batchId) != null) {
                            mCachedEggs!![data.batchId]!![id] = data
                        }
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
     * Saves data to cache, local and remote data source and notify this data change
     *
     * @param data item to be saved
     */
    override fun saveData(data: Eggs) {
        // The modulo gives the loose eggs left after whole trays.
        Logger.log(data.batchId, "added", "${data.treys} Trays, ${data.eggs % Eggs.EGGS_IN_A_TREY}" +
                "eggs  and ${data.damage} damage to eggs.")

        // Local is written before remote, then the cache of a batch already loaded, and only then
        // are listeners notified.
        mEggsLocalDataSource.saveData(data)
        mEggsRemoteDataSource.saveData(data)
        if (mCachedEggs?.get(data.batchId) != null) {
            mCachedEggs!![data.batchId]!![data.id] = data
        }
        notifyDataChanged()
    }

    /**
     * Update data in local and remote data source and notify this data change
     *
     * @param data item to be updated
     */
    override fun updateData(data: Eggs) {
        Logger.log(data.batchId, "updated", "eggs for ${data.date}")

        mEggsLocalDataSource.updateData(data)
        mEggsRemoteDataSource.updateData(data)
        if (mCachedEggs?.get(data.batchId) != null) {
            mCachedEggs!![data.batchId]!![data.id] = data
        }
        notifyDataChanged()
    }

    /**
     * Set [mCacheIsDirty] to true to mark that the data source is dirty and requires update.
     */
    override fun refreshData() {
        // Only sets the flag; the next getAll goes to remote, and a successful load clears it.
        mCacheIsDirty = true
    }

    /**
     * Delete all data of a batch on remote storage, local storage and from cached data
     *
     * @param batchId the batch whose data is deleted
     */
    override fun deleteAllData(batchId: String) {
        mEggsLocalDataSource.deleteAllData(batchId)
        mEggsRemoteDataSource.deleteAllData(batchId)
        if (mCachedEggs?.get(batchId) != null) {
            mCachedEggs!![batchId]!!.clear()
        }
        notifyDataChanged()
    }

    /**
     * Delete a data item from cache, local storage and remote storage and notify this data change.
     *
     * @param item item to be deleted
     * @param batchId the batch the item belongs to
     */
    override fun deleteDataItem(item: Eggs, batchId: String) {
        Logger.log(batchId, "deleted", "eggs for ${item.date}")

        mEggsLocalDataSource.deleteDataItem(item, batchId)
        mEggsRemoteDataSource.deleteDataItem(item, batchId)
        mCachedEggs?.get(batchId)?.remove(item.id)

        notifyDataChanged()
    }

    /**
     * Clear cached data object and notify the data change
     */
    override fun clearCache() {
        // Drops every batch; the next isCacheAvailable call rebuilds the map.
        mCachedEggs = null
        notifyDataChanged()
    }

    /**
     * Notify this change in data to register observers
     */
    override fun notifyDataChanged() {
        if (mListener != null) {
            mListener!!.onDataUpdated()
        }
    }

    /**
     * Observe any changes in data at remote data source
     *
     * @param callback [BaseDataSource.DataLoadCallback] to notify changes
     * @param referenceIds [vararg] this will act as a filter.
     */
    override fun observeData(callback: BaseDataSource.DataLoadCallback<Eggs>, vararg referenceIds: String) {
        // Only the first reference id is used; an empty vararg throws an index error.
        mEggsRemoteDataSource.observeData(object : BaseDataSource.DataLoadCallback<Eggs> {
            override fun onDataLoaded(data: List<Eggs>) {
                callback.onDataLoaded(data)

                // update local storage data
                refreshLocalDataSource(referenceIds[0], data)
            }

            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }
        }, referenceIds[0])
    }

    /**
     * On success it replies from the cache, not the raw list, after refreshLocalDataSource has
     * replaced the batch's cached items with the remote ones.
     */
    private fun getEggsFromRemoteDataSource(referenceId: String, callback: BaseDataSource.DataLoadCallback<Eggs>) {
        mEggsRemoteDataSource.getAll(referenceId, object : BaseDataSource.DataLoadCallback<Eggs> {
            override fun onDataLoaded(data: List<Eggs>) {
                refreshLocalDataSource(referenceId, data)
                if (isCacheAvailable(referenceId)) {
                    callback.onDataLoaded(ArrayList(mCachedEggs!![referenceId]!!.values))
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

    /**
     * Delete first, then save: local storage and the cache end up holding exactly the given list
     * for this batch, and nothing if the list is empty.
     */
    private fun refreshLocalDataSource(referenceId: String, dataList: List<Eggs>) {
        mEggsLocalDataSource.deleteAllData(referenceId)
        dataList.forEach { data -> mEggsLocalDataSource.saveData(data) }
        mCachedEggs?.remove(referenceId)
        refreshCache(dataList)
    }

    /**
     * Mark a cache update
     *
     * @param list data object list to be cached
     */
    private fun refreshCache(list: List<Eggs>) {
        // Each item goes under its own batchId. Cached items missing from the list are kept, so
        // this merges rather than replaces.
        list.forEach { data ->
            if (isCacheAvailable(data.batchId)) {
                mCachedEggs!![data.batchId]!![data.id] = data
            }
        }
        // Cleared even for an empty list.
        mCacheIsDirty = false
    }

    /**
     * Passes the egg totals of a batch from local storage to the callback
     *
     * @param batchId String
     * @param callback [EggsDataSource.OnEggsTotal]
     */
    override fun getTotalEggs(batchId: String, callback: EggsDataSource.OnEggsTotal) {
        mEggsLocalDataSource.getTotalEggs(batchId, object : EggsDataSource.OnEggsTotal {
            override fun onTotal(total: EggCount) {
                callback.onTotal(total)
            }
        })

    }

    /**
     * Register a data updated listener
     *
     * @param listener [EggsDataSource.DataUpdatedListener]
     */
    fun setDataChangedListener(listener: EggsDataSource.DataUpdatedListener) {
        mListener = listener
    }

    /**
     * Initialize the cache.
     *
     * @return true, if successful.
     */
    internal fun isCacheAvailable(batchId: String): Boolean {
        // Always returns true; it exists for its side effect of creating the outer map and an
        // empty map for batchId, so the `!!` lookups that follow it cannot find null. Only a
        // whole batch's load calls it: a single item does not make a batch loaded.
        if (mCachedEggs == null) {
            mCachedEggs = LinkedHashMap()
            mCachedEggs!![batchId] = LinkedHashMap()
        } else {
            if (mCachedEggs!![batchId] == null) {
                mCachedEggs!![batchId] = LinkedHashMap()
            }
        }
        return true
    }

    companion object {

        private var INSTANCE: EggsRepository? = null

        /**
         * Arguments of later calls are ignored until destroyInstance clears the instance.
         */
        fun getInstance(eggsRemoteDataSource: EggsDataSource, eggsLocalDataSource: EggsDataSource): EggsRepository {
            if (INSTANCE == null) {
                INSTANCE = EggsRepository(eggsRemoteDataSource, eggsLocalDataSource)
            }
            return INSTANCE!!
        }

        fun destroyInstance() {
            INSTANCE = null
        }
    }
}

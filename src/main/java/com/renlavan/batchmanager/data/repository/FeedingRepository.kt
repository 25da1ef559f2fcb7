/*
 * Combines a remote and a local FeedingDataSource behind one FeedingDataSource, with an in-memory
 * cache of Feeding records grouped per batch. Reads try the cache first, then local storage or the
 * remote source. Whatever the remote source returns is written back into local storage and the
 * cache through refreshLocalData and refreshCache. Writes and deletes go to local storage and then
 * the remote source, patch the cache only for batches already cached, and end with
 * notifyDataChanged, which reaches the single listener set through setDataUpdateCallback.
 * refreshData sets a dirty flag that sends the next getAll to the remote source, and only a remote
 * load that returns data clears it.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.FeedingDataSource
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.utils.Logger

/**
 * Built only through getInstance, so every caller shares one cache, one dirty flag and one
 * listener.
 */
class FeedingRepository private constructor(
    val mFeedsRemoteDataSource: FeedingDataSource,
    private val mFeedsLocalDataSource: FeedingDataSource
) : FeedingDataSource {

    /**
     * Cached feeding records, keyed by batch id and then by record id.
     */
    var mCachedFeeds: MutableMap<String, MutableMap<String, Feeding>>? = null

    /**
     * Marks the cache as invalid, to force an update the next time data is requested.
     */
    private var mCacheIsDirty = false

    /**
     * Receiver of notifyDataChanged. It is null until setDataUpdateCallback is called, and until
     * then change notifications go nowhere.
     */
    private var mListener: FeedingDataSource.DataUpdatedListener? = null

    /**
     * Gets feeds from cache, local data source or remote data source, whichever is
     * available first.
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Feeding>) {

        // Asks the remote source to observe this batch on every call; any data it pushes goes to
        // the callback and also replaces the local copy through refreshLocalData.
        observeData(callback, batchId)

        // Respond immediately with cache if available and not dirty
        if (mCachedFeeds?.get(batchId) != null && !mCacheIsDirty) {
            // Passes a new ArrayList of the cached values, in LinkedHashMap insertion order, so
            // the caller's list is separate from the cache map.
            mCachedFeeds?.get(batchId)?.values?.let {
                callback.onDataLoaded(ArrayList(it))
            }
            return
        }

        if (mCacheIsDirty) {
            // If the cache is dirty we need to fetch new data from the network.
            getFeedsFromRemoteSource(batchId, callback)
        } else {
            // Query the local storage if available. If not, query the network.
            mFeedsLocalDataSource.getAll(batchId, object : BaseDataSource.DataLoadCallback<Feeding> {
                override fun onDataLoaded(data: List<Feeding>) {
                    // Local results fill the cache for this batch but leave the dirty flag
                    // unchanged.
                    refreshCache(batchId, data)
                    callback.onDataLoaded(data)
                }

                override fun onEmptyData() {
                    // An empty local store falls through to the remote source, whose data is then
                    // saved locally.
                    getFeedsFromRemoteSource(batchId, callback)
                }

                override fun onError(message: String) {
                }
            })
        }
    }

    /**
     * A cached record is returned only when its batch is cached and the cache is clean. Otherwise
     * the remote source is asked first and the local source second.
     */
    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Feeding>) {
        // Respond immediately with cache if available and not dirty
        if (mCachedFeeds?.get(batchId) != null && !mCacheIsDirty) {
            val cachedFeed = mCachedFeeds?.get(batchId)?.get(id)
            if (cachedFeed != null) {
                callback.onDataItemLoaded(cachedFeed)
                return
            }
        }

        // Cache misses go to the remote source first, then to local storage.
        mFeedsRemoteDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Feeding> {
            override fun onDataItemLoaded(data: Feeding) {
                if (mCachedFeeds == null) {
                    mCachedFeeds = LinkedHashMap()
                }
                // The record is stored only if its batch already has a map; the outer map is
                // created when missing, but no batch map is.
                mCachedFeeds?.get(batchId)?.put(data.id, data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                // Fall back to the local data source.
                mFeedsLocalDataSource.getOne(id, batchId, object : BaseDataSource.DataItemCallback<Feeding> {
                    override fun onDataItemLoaded(data: Feeding) {
                        if (mCachedFeeds == null) {
                            mCachedFeeds = LinkedHashMap()
                        }
                        mCachedFeeds?.get(batchId)?.put(data.id, data)
                        callback.onDataItemLoaded(data)
                    }

                    override fun onDataItemNotAvailable() {
                        if (mCachedFeeds == null) {
                            mCachedFeeds = LinkedHashMap()
                        }
                        mCachedFeeds?.remove(id)
                        callback.onDataItemNotAvailable()
                    }

                    override fun onError(message: String) {
                    }
                })
            }

            override fun onError(message: String) {
                // Remote errors go straight to the caller without trying local storage; only an
                // unavailable item falls back.
                callback.onError(message)
            }
        })
    }

    /**
     * Saves a [Feeding] in all the data sources and cache.
     */
    override fun saveData(data: Feeding) {
        // The unit depends on the item name, e.g. quantity 5 of "Water" logs "5Ltr of Water to
        // Feeding", and 5 of any other item logs "5kg".
        Logger.log(data.batchId, "added", "${data.quantity}${if (data.item == "Water") "Ltr" else "kg"} of ${data.item} to Feeding")

        mFeedsLocalDataSource.saveData(data)
        mFeedsRemoteDataSource.saveData(data)

        val batchId = data.batchId
        // Only a batch already loaded is patched; a single record does not make a batch loaded.
        if (mCachedFeeds?.get(batchId) != null) {
            mCachedFeeds?.get(data.batchId)?.put(data.id, data)
        }

        notifyDataChanged()
    }

    /**
     * Updates a [Feeding] in all the data sources and cache.
     */
    override fun updateData(data: Feeding) {

        Logger.log(data.batchId, "updated", "${data.item} for ${data.date} in feeding records")

        mFeedsLocalDataSource.updateData(data)
        mFeedsRemoteDataSource.updateData(data)

        val batchId = data.batchId

        if (mCachedFeeds?.get(batchId) != null) {
            mCachedFeeds?.get(data.batchId)?.put(data.id, data)
        }

        notifyDataChanged()
    }

    /**
     * Marks the cache as dirty so the next load goes to the remote data source.
     */
    override fun refreshData() {
        // Takes effect at the next read: getAll goes to the remote source, and getOne skips the
        // cache while this is set.
        mCacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {

        mFeedsLocalDataSource.deleteAllData(batchId)
        mFeedsRemoteDataSource.deleteAllData(batchId)

        if (mCachedFeeds?.get(batchId) != null) {
            // The batch map is emptied but kept, so a later clean getAll answers from cache with
            // an empty list instead of reloading.
            mCachedFeeds?.get(batchId)?.clear()
        }

        notifyDataChanged()
    }

    override fun deleteDataItem(item: Feeding, batchId: String) {
        Logger.log(batchId, "deleted", "${item.item} on ${item.date} from feeding records")

        mFeedsLocalDataSource.deleteDataItem(item, batchId)
        mFeedsRemoteDataSource.deleteDataItem(item, batchId)

        if (mCachedFeeds?.get(batchId) != null) {
            mCachedFeeds?.get(batchId)?.remove(item.id)
        }

        notifyDataChanged()
    }

    override fun clearCache() {

        // Dropping the whole map makes the next clean getAll read local storage again for every
        // batch.
        mCachedFeeds = null

        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        mListener?.onDataUpdated()
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Feeding>, vararg referenceIds: String) {
        mFeedsRemoteDataSource.observeData(object : BaseDataSource.DataLoadCallback<Feeding> {
            override fun onDataLoaded(data: List<Feeding>) {
                callback.onDataLoaded(data)

                // Only the first reference id is used as the batch for the local rewrite, so at
                // least one id must be passed.
                refreshLocalData(referenceIds[0], data)
            }

            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }
        }, *referenceIds)
    }

    private fun getFeedsFromRemoteSource(batchId: String, callback: BaseDataSource.DataLoadCallback<Feeding>) {
        mFeedsRemoteDataSource.getAll(batchId, object : BaseDataSource.DataLoadCallback<Feeding> {
            override fun onDataLoaded(data: List<Feeding>) {
                // Local storage and cache are replaced before the caller sees the data. The dirty
                // flag is cleared afterwards and stays set after empty or error results.
                refreshLocalData(batchId, data)
                callback.onDataLoaded(data)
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

    private fun refreshLocalData(batchId: String, data: List<Feeding>) {
        // Discards cached records of every batch, not just this one; refreshCache then rebuilds
        // only batchId.
        mCachedFeeds = null

        // Deleting first means records no longer in the remote list also disappear locally.
        mFeedsLocalDataSource.deleteAllData(batchId)

        for (item in data) {
            mFeedsLocalDataSource.saveData(item)
        }
        refreshCache(batchId, data)
    }

    private fun refreshCache(batchId: String, data: List<Feeding>) {
        for (item in data) {
            // Creates the batch map on the first item. With an empty list no map is made, so the
            // batch stays uncached.
            if (isCacheAvailable(batchId)) {
                mCachedFeeds?.get(batchId)
                        ?.put(item.id, item)
            }
        }
    }

    override fun getMortalityRate(batchId: String, callback: FeedingDataSource.OnMortalityRate) {

        // Mortality comes from local storage only.
        mFeedsLocalDataSource.getMortalityRate(batchId, object : FeedingDataSource.OnMortalityRate {
            override fun onMortalityLoaded(rate: Int) {
                // A negative rate is reported as 0, e.g. -3 becomes 0; 0 and above pass through
                // unchanged.
                if (rate >= 0) {
                    callback.onMortalityLoaded(rate)
                } else {
                    callback.onMortalityLoaded(0)
                }
            }
        })
    }

    fun setDataUpdateCallback(listener: FeedingDataSource.DataUpdatedListener) {
        mListener = listener
    }

    /**
     * Returns true in every case. Its work is making sure mCachedFeeds and the entry for batchId
     * both exist.
     */
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedFeeds == null) {
            mCachedFeeds = LinkedHashMap()
            mCachedFeeds?.set(batchId, LinkedHashMap())
        } else {
            if (mCachedFeeds?.get(batchId) == null) {
                mCachedFeeds?.set(batchId, LinkedHashMap())
            }
        }
        return true
    }

    companion object {

        private var instance: FeedingRepository? = null

        fun getInstance(remoteSource: FeedingDataSource, localSource: FeedingDataSource): FeedingRepository {
            // The first call fixes both sources; the arguments of later calls are ignored.
            return instance ?: FeedingRepository(remoteSource, localSource)
                    .also { instance = it }
        }
    }

}

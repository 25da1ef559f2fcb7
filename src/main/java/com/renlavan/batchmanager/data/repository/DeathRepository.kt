/*
 * Keeps Death records for each batch in step across a remote source, a local source and an
 * in-memory cache keyed first by batch id and then by death id. Reads try the cache unless
 * refreshData has marked it dirty, then the local source, then the remote source. Remote results
 * are written back into local storage and the cache. Writes go to both sources, patch the cache
 * only for batches already loaded, and then tell the single registered listener. getAll also
 * subscribes to remote pushes through observeData, and each push rewrites the local copy and cache
 * for that batch.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource.DataItemCallback
import com.renlavan.batchmanager.data.BaseDataSource.DataLoadCallback
import com.renlavan.batchmanager.data.DeathDataSource
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.utils.Logger
import java.util.LinkedHashMap

class DeathRepository private constructor(
    val mDeathRemoteDataSource: DeathDataSource,
    private val mDeathLocalDataSource: DeathDataSource
) : DeathDataSource {
    /**
     * Set only by refreshData and cleared after a remote load succeeds; while true, both cached
     * and local reads are skipped in getAll and cached reads in getOne.
     */
    private var cacheIsDirty = false
    private var mListener: DeathDataSource.DataUpdatedListener? = null
    /**
     * Null means nothing is cached for any batch; a LinkedHashMap keeps insertion order, so lists
     * built from a batch's values come out in the order items were added.
     */
    var mCachedDeaths: MutableMap<String, MutableMap<String, Death>>? = null


    companion object {
        private var instance: DeathRepository? = null

        /**
         * Only the sources from the first call are kept; later calls return the same instance and
         * ignore their arguments.
         */
        fun getInstance(
            remoteSource: DeathDataSource,
            localSource: DeathDataSource
        ): DeathRepository {
            if (instance == null) {
                instance = DeathRepository(remoteSource, localSource)
            }
            return instance as DeathRepository
        }
    }

    override fun getAll(batchId: String, callback: DataLoadCallback<Death>) {
        // Subscribes to remote updates before answering, so the caller may get onDataLoaded again
        // whenever the remote source pushes data.
        observeData(callback, batchId)
        if (mCachedDeaths != null && mCachedDeaths!![batchId] != null && !cacheIsDirty) {
            val deadList = mCachedDeaths!![batchId]!!.values
            // Copies the values view so the caller's list is detached from the live cache map.
            val savedList = ArrayList(deadList)
            callback.onDataLoaded(savedList)
            return
        }
        if (cacheIsDirty) {
            getDeathsFromRemoteSource(batchId, callback)
        } else {
            // Local results fill the cache; an empty or failed local read falls through to the
            // remote source.
            mDeathLocalDataSource.getAll(batchId, object : DataLoadCallback<Death> {
                override fun onDataLoaded(data: List<Death>) {
                    refreshCache(batchId, data)
                    callback.onDataLoaded(data)
                }

                override fun onEmptyData() {
                    getDeathsFromRemoteSource(batchId, callback)

                }

                override fun onError(message: String) {
                    getDeathsFromRemoteSource(batchId, callback)

                }
            })
        }
    }

    /**
     * A cache hit needs both the batch map and the id in it; otherwise the remote source is asked
     * first and the local one only if the remote has no such item.
     */
    override fun getOne(id: String, batchId: String, callback: DataItemCallback<Death>) {
        if (mCachedDeaths != null && mCachedDeaths!![batchId] != null && !cacheIsDirty) {
            val death = mCachedDeaths!![batchId]!![id]
            if (death != null) {
                callback.onDataItemLoaded(death)
                return
            }
        }
        mDeathRemoteDataSource.getOne(id, batchId, object : DataItemCallback<Death> {
            override fun onDataItemLoaded(data: Death) {
                if (mCachedDeaths == null) {
                    mCachedDeaths = LinkedHashMap()
                }
                // The safe call adds the item only when its batch map already exists, so an item
                // from a batch never loaded in full is passed on but not cached.
                mCachedDeaths!![batchId]?.put(data.id, data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                mDeathLocalDataSource.getOne(id, batchId, object : DataItemCallback<Death> {
                    override fun onDataItemLoaded(data: Death) {
                        if (mCachedDeaths == null) {
                            mCachedDeaths = LinkedHashMap()
                        }
                        mCachedDeaths!![batchId]?.put(data.id, data)
                        callback.onDataItemLoaded(data)
                    }

                    override fun onDataItemNotAvailable() {
                        if (mCachedDeaths == null) {
                            mCachedDeaths = LinkedHashMap()
                        }
                        mCachedDeaths!!.remove(id)
                        callback.onDataItemNotAvailable()
                    }

                    override fun onError(message: String) {}
                })

            }

            // A remote error goes straight to the caller without trying the local source.
            override fun onError(message: String) {
                callback.onError(message)
            }
        })

    }

    /**
     * Writes go to local, then remote, then the cache of a batch already loaded, and listeners are
     * told last.
     */
    override fun saveData(data: Death) {
        Logger.log(data.batchId, "added", data.count.toString() + " birds to deaths, cause " + data.comment)

        mDeathLocalDataSource.saveData(data)
        mDeathRemoteDataSource.saveData(data)

        val batchId = data.batchId
        if (mCachedDeaths?.get(batchId) != null) {
            mCachedDeaths!![data.batchId]!![data.id] = data
        }
        notifyDataChanged()
    }

    /**
     * Same order as saveData: local, remote, cache of a loaded batch, then listener.
     */
    override fun updateData(data: Death) {
        Logger.log(data.batchId, "updated", "deaths for " + data.date)

        mDeathLocalDataSource.updateData(data)
        mDeathRemoteDataSource.updateData(data)

        val batchId = data.batchId
        if (mCachedDeaths?.get(batchId) != null) {
            mCachedDeaths!![data.batchId]!![data.id] = data
        }
        notifyDataChanged()
    }

    /**
     * Only marks the cache; the reload happens on the next getAll or getOne.
     */
    override fun refreshData() {
        cacheIsDirty = true
    }

    override fun deleteAllData(batchId: String) {
        mDeathLocalDataSource.deleteAllData(batchId)
        mDeathRemoteDataSource.deleteAllData(batchId)

        if (mCachedDeaths?.get(batchId) != null) {
            // The batch map is emptied but kept, so a later getAll hits the cache and reports an
            // empty list through onDataLoaded rather than onEmptyData.
            mCachedDeaths!![batchId]!!.clear()
        }
        notifyDataChanged()
    }

    override fun deleteDataItem(item: Death, batchId: String) {
        Logger.log(batchId, "deleted", "deaths for " + item.date)

        mDeathLocalDataSource.deleteDataItem(item, batchId)
        mDeathRemoteDataSource.deleteDataItem(item, batchId)

        if (mCachedDeaths?.get(batchId) != null) {
            mCachedDeaths!![batchId]!!.remove(item.id)
        }
        notifyDataChanged()
    }

    override fun clearCache() {
        // With the cache gone, the next getAll reads the local source again.
        mCachedDeaths = null
        notifyDataChanged()
    }

    override fun notifyDataChanged() {
        if (mListener != null) {
            mListener!!.onDataUpdated()
        }
    }

    /**
     * Only the first reference id is used, so at least one must be passed or indexing throws.
     */
    override fun observeData(callback: DataLoadCallback<Death>, vararg referenceIds: String) {
        mDeathRemoteDataSource.observeData(object : DataLoadCallback<Death> {
            override fun onDataLoaded(data: List<Death>) {
                // The caller sees pushed data before local storage and the cache are rewritten;
                // empty and error pushes are dropped.
                callback.onDataLoaded(data)
                refreshLocalData(referenceIds[0], data)
            }

            override fun onEmptyData() {}

            override fun onError(message: String) {}
        }, referenceIds[0])
    }

    fun getDeathsFromRemoteSource(batchId: String, callback: DataLoadCallback<Death>) {
        mDeathRemoteDataSource.getAll(batchId,object : DataLoadCallback<Death> {
            override fun onDataLoaded(data: List<Death>) {
                refreshLocalData(batchId, data)
                callback.onDataLoaded(data)
                cacheIsDirty = false
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    private fun refreshLocalData(batchId: String, data: List<Death>) {
        // Drops the cache for every batch, not just this one: with batches A and B cached,
        // refreshing A leaves only A cached.
        mCachedDeaths = null
        // The batch's local rows are deleted before re-saving, so local storage ends up holding
        // exactly the remote list.
        mDeathLocalDataSource.deleteAllData(batchId)
        for (death in data) {
            mDeathLocalDataSource.saveData(death)
        }
        refreshCache(batchId, data)
        cacheIsDirty = false
    }

    private fun refreshCache(batchId: String, data: List<Death>) {
        // With an empty list no batch map is created, so the next getAll misses the cache and goes
        // to the local source again.
        for (death in data) {
            if (isCacheAvailable(batchId)) {
                mCachedDeaths!![batchId]!![death.id] = death
            }
        }
    }

    override fun getMortalityRate (batchId: String, callback: DeathDataSource.OnMortalityRate) {
        // Only the local source is asked; a negative rate such as -3 is passed on as 0, and zero
        // or positive rates pass through unchanged.
        mDeathLocalDataSource.getMortalityRate(batchId, object : DeathDataSource.OnMortalityRate {
            override fun onMortalityLoaded(rate: Int) {
                if (rate >= 0) {
                    callback.onMortalityLoaded(rate)
                } else {
                    callback.onMortalityLoaded(0)
                }
            }

        })
    }

    fun setDataUpdateCallback (listener: DeathDataSource.DataUpdatedListener){
       // Holds one listener; a new call replaces the previous one.
       mListener = listener
    }

    // Makes sure a cache map exists for the batch; always returns true. Only a whole batch's load
    // calls it: a single item does not make a batch loaded.
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedDeaths == null) {
            mCachedDeaths = LinkedHashMap()
            mCachedDeaths!![batchId] = LinkedHashMap()
        } else {
            if (mCachedDeaths!![batchId] == null) {
                mCachedDeaths!![batchId] = LinkedHashMap()
            }
        }
        return true
    }

}

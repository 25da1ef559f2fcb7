/*
 * Coordinates batch and batch-user data between a local and a remote BatchDataSource, and keeps
 * two in-memory maps: batches keyed by farm id then batch id, and users keyed by batch id then
 * user id. Reads check memory first, then the local source, then the remote one, filling the cache
 * on the way back. Writes go to both sources and either clear or update the memory maps. Observe
 * methods subscribe to remote updates; on each delivery they replace the matching local rows and
 * rebuild the cache before calling back. The companion hands out one shared instance, and a
 * registered DataUpdatedListener hears about batch saves, updates and optional cache clears.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.BatchDataSource.*
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchRecords
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.Logger

/**
 * The constructor is private, so instances come only from getInstance or getTestInstance in the
 * companion.
 */
class BatchRepository private constructor(
    batchesRemoteDataSource: BatchDataSource,
    batchesLocalDataSource: BatchDataSource
) : BatchDataSource {
    private val mBatchLocalDataSource: BatchDataSource = batchesLocalDataSource
    /**
     * This field is internal, so code elsewhere in the same module can reach the remote source
     * directly and bypass the cache.
     */
    internal val mBatchRemoteDataSource: BatchDataSource = batchesRemoteDataSource

    /**
     * The outer key is farm id and the inner key is batch id; null means nothing is cached.
     * refreshMyLocalDataSource and clearMemoryCache reset it to null.
     */
    private var mCachedBatch: MutableMap<String, MutableMap<String, Batch>>? = null
    /**
     * The outer key is batch id and the inner key is user id. refreshUserLocalDataSource resets it
     * to null, and every user write clears it.
     */
    private var mCachedBatchUsers: MutableMap<String, MutableMap<String, BatchUser>>? = null

    /**
     * refreshBatches sets this flag, and refreshCache or getBatchFromRemoteDataSource clear it.
     * While it is true, getAllBatches skips the memory map and reads the local source.
     */
    private var mCacheIsDirty = false

    //business data observer
    private var mListener: DataUpdatedListener? = null

    /**
     * Only the batch map is dropped; the batch-user map is kept as it is.
     */
    override fun clearMemoryCache(notify: Boolean) {
        mCachedBatch = null
        if (notify)
            notifyDataChanged()
    }

    /**
     * Does nothing when no listener has been registered through setDataUpdatedListener.
     */
    override fun notifyDataChanged() {
        if (mListener != null)
            mListener!!.onDataUpdated()
    }

    override fun observeMyBatches(
        farmId: String,
        callback: LoadBatchesCallback
    ) {
        // Each remote delivery replaces this farm's local "my" batches. When no data is available,
        // an empty list is used, so the local "my" rows are deleted and nothing is saved. The
        // caller's callback then gets the local getAllBatches result, and can be called once per
        // delivery.
        mBatchRemoteDataSource.observeMyBatches(farmId, object : LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                refreshMyLocalDataSource(farmId, true, batches, callback)
            }

            override fun onDataNotAvailable() {
                refreshMyLocalDataSource(farmId, true, java.util.ArrayList(), callback)
            }
        })
    }

    override fun observeOtherBatches(
        farmId: String,
        callback: LoadBatchesCallback
    ) {
        // Same flow as observeMyBatches, but with isMine false, so only this farm's local "other"
        // batches are deleted and rewritten.
        mBatchRemoteDataSource.observeOtherBatches(farmId, object : LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                refreshMyLocalDataSource(farmId, false, batches, callback)
            }

            override fun onDataNotAvailable() {
                refreshMyLocalDataSource(farmId, false, java.util.ArrayList(), callback)
            }
        })
    }

    override fun addUser(
        user: BatchUser,
        callback: BaseDataSource.DataItemCallback<String>
    ) {
        Logger.log(user.batchId, "added", "${user.name} to this batch")

        // The whole user map is cleared, covering every batch, so later reads fall through to the
        // local source until it is refilled.
        if (mCachedBatchUsers != null)
            mCachedBatchUsers!!.clear()

        // The caller's callback is driven only by the local write. On success the user is put back
        // into the map that was just cleared, and a "not available" result is not forwarded.
        mBatchLocalDataSource.addUser(user, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {
                callback.onDataItemLoaded(data)
                addToCache(user)
            }

            override fun onDataItemNotAvailable() {

            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
        // The remote write runs alongside the local one, and its results are not reported to the
        // caller.
        mBatchRemoteDataSource.addUser(user, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {
            }

            override fun onDataItemNotAvailable() {
            }

            override fun onError(message: String) {

            }
        })

    }

    override fun removeUser(
        user: BatchUser,
        callback: BaseDataSource.DataItemCallback<String>
    ) {
        Logger.log(user.batchId, "removed", "${user.name} from this batch")
        if (mCachedBatchUsers != null)
            mCachedBatchUsers!!.clear()
        // The caller's callback is handed straight to the local source; the remote removal's
        // outcome is ignored.
        mBatchLocalDataSource.removeUser(user, callback)
        mBatchRemoteDataSource.removeUser(user, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {
            }

            override fun onDataItemNotAvailable() {
            }

            override fun onError(message: String) {
            }
        })
    }

    override fun getBatchUsers(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<BatchUser>
    ) {
        // A new remote subscription starts on every call, before the cache is checked. Its
        // deliveries rewrite local users and the user map, but they never reach this callback.
        observeBatchesUsers(batchId, callback)

        if (mCachedBatchUsers != null) {
            if (mCachedBatchUsers?.get(batchId) != null) {
                val users = mCachedBatchUsers!![batchId]!!.values
                // The callback gets a fresh list copied from the cached values, so the caller
                // cannot change the map through it.
                callback.onDataLoaded(ArrayList(users))
                return
            }
        }

        mBatchLocalDataSource.getBatchUsers(batchId, object :
            BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {
                // An empty local list is handled the same way as onEmptyData and falls through to
                // the remote source. refreshUserCache replaces the whole user map with just this
                // batch's users.
                if (data.isNotEmpty()) {
                    callback.onDataLoaded(data)
                    refreshUserCache(data)
                } else
                    fetchBatchUsersFromRemote(batchId, callback)
            }

            override fun onEmptyData() {
                // Make a call to remote data source to fetch the data
                fetchBatchUsersFromRemote(batchId, callback)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })


    }

    /**
     * A non-empty remote result is written to the local source and cached before the callback
     * runs. An empty result becomes onEmptyData.
     */
    private fun fetchBatchUsersFromRemote(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<BatchUser>
    ) {
        mBatchRemoteDataSource.getBatchUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {
                if (data.isNotEmpty()) {
                    refreshUserLocalDataSource(data)
                    callback.onDataLoaded(data)
                } else
                    callback.onEmptyData()
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    override fun getBatchUser(
        batchId: String,
        userId: String,
        callback: BaseDataSource.DataItemCallback<BatchUser>
    ) {
        // The observer gets a no-op callback because it is only started for its side effects: the
        // local rewrite and the cache rebuild.
        observeBatchesUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {

            }

            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }
        })

        if (mCachedBatchUsers != null) {
            // The safe-call chain gives null when either the batch entry or the user entry is
            // missing, and the code then falls through to the local source.
            val batchUser = mCachedBatchUsers?.get(batchId)?.get(userId)
            if (batchUser != null) {
                callback.onDataItemLoaded(batchUser)
                return
            }
        }
        mBatchLocalDataSource.getBatchUser(batchId, userId, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                // A user found locally is cached, so the next lookup for the same batch id and
                // user id is answered from memory.
                addToCache(data)
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                getBatchUserFromRemote(batchId, userId, callback)
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * A user found remotely is passed through without being cached or written to the local source.
     */
    private fun getBatchUserFromRemote(
        batchId: String,
        userId: String,
        callback: BaseDataSource.DataItemCallback<BatchUser>
    ) {
        mBatchRemoteDataSource.getBatchUser(batchId, userId, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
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

    override fun updateBatchUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        if (mCachedBatchUsers != null)
            mCachedBatchUsers!!.clear()
        // The user map is cleared before the writes, and the caller's callback follows the local
        // update only.
        mBatchLocalDataSource.updateBatchUser(user, callback)
        mBatchRemoteDataSource.updateBatchUser(user, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
            }

            override fun onDataItemNotAvailable() {
            }

            override fun onError(message: String) {
            }

        })
    }

    override fun observeBatchesUsers(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<BatchUser>
    ) {
        // Every remote delivery replaces the local users of the delivered batch and rebuilds the
        // user map. Errors are dropped.
        mBatchRemoteDataSource.observeBatchesUsers(batchId, object : BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {
                refreshUserLocalDataSource(data)
            }

            override fun onEmptyData() {
                refreshUserLocalDataSource(java.util.ArrayList())
            }

            override fun onError(message: String) {

            }
        })
    }

    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
        // Records are read only from the local source, with no caching.
        mBatchLocalDataSource.getTodayRecords(onResults)
    }

    override fun saveBatch(
        batch: Batch,
        callback: CreateBatchCallback
    ) {
        // The same callback goes to both sources, so each of them may report the creation. The
        // batch is cached and the listener notified right away, without waiting for either write.
        mBatchLocalDataSource.saveBatch(batch, callback)
        mBatchRemoteDataSource.saveBatch(batch, callback)
        Logger.log(batch.id, "created", "this batch")
        addToCache(batch)
        notifyDataChanged()
    }

    override fun updateBatch(batch: Batch) {
        Logger.log(batch.id, "updated", "this batch")

        // This clears the batch map for all farms, not just the updated batch's farm, so the next
        // getAllBatches reloads from the local source.
        mCachedBatch?.clear()

        mBatchLocalDataSource.updateBatch(batch)
        mBatchRemoteDataSource.updateBatch(batch)

        notifyDataChanged()
    }

    /**
     * This repository override does nothing. Local deletions are made directly on the local source
     * by refreshMyLocalDataSource.
     */
    override fun deleteAllMyBatches(farmId: String) {

    }

    override fun deleteAllOtherBatches(farmId: String) {

    }

    override fun closeBatch(batchId: String) {
    }

    override fun deleteAllBatchUsers(batchId: String) {

    }

    override fun getAllBatches(
        farmId: String,
        callback: LoadBatchesCallback
    ) {
        // Respond immediately with cache if available and not dirty
        if (mCachedBatch != null) {
            // A hit needs an entry for farmId and a clean cache. The reply then merges the batches
            // of every cached farm. For example, a cache of {A:{b1}, B:{b2}} queried with farm A
            // returns b1 and b2.
            if (mCachedBatch?.get(farmId) != null && !mCacheIsDirty) {
                val cachedBatchMap = mCachedBatch!!
                val cachedBatch: MutableMap<String, Batch> = HashMap<String, Batch>()
                for (farmBatch in cachedBatchMap.values) {
                    cachedBatch.putAll(farmBatch)
                }
                callback.onBatchesLoaded(java.util.ArrayList(cachedBatch.values))

                return
            }
        }

        mBatchLocalDataSource.getAllBatches(farmId, object : LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                // The cache is rebuilt from the local list before the callback runs, which also
                // clears the dirty flag.
                refreshCache(batches)
                callback.onBatchesLoaded(batches)

                // This runs after the callback already holds these objects. Each batch without a
                // userId gets the current user id and a user list containing only that id. Then
                // updateBatch writes both sources, clears the cache and notifies the listener once
                // per such batch.
                for (batch in batches) {
                    if (batch.userId == null) {
                        batch.userId = PreferenceUtils.getUserId()
                        val users: MutableList<String?> = java.util.ArrayList()
                        users.add(PreferenceUtils.getUserId())
                        batch.users = users
                        updateBatch(batch)
                    }
                }
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })

        //observe
        observeMyBatches(farmId, callback)
        // Both observers share the caller's callback. It can therefore fire for the local load and
        // again for each remote delivery of "my" or "other" batches.
        observeOtherBatches(farmId, callback)

    }

    override fun getArchivedBatches(
        farmId: String,
        callback: LoadBatchesCallback
    ) {
        // archived batches are not cached in memory

        mBatchLocalDataSource.getArchivedBatches(farmId, object : LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                callback.onBatchesLoaded(batches)
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })
    }

    override fun getBatch(
        batchId: String,
        callback: GetBatchCallback
    ) {
        // The lookup searches every cached farm by batch id, so it works without knowing the farm
        // id.
        val cachedBatch = getBatchWithId(batchId)
        if (cachedBatch != null) {
            callback.onBatchLoaded(cachedBatch)
            return
        }

        mBatchLocalDataSource.getBatch(batchId, object : GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                // A local hit is returned without caching; only a batch fetched from the remote
                // source is added to the cache.
                callback.onBatchLoaded(batch)
            }

            override fun onDataNotAvailable() {
                mBatchRemoteDataSource.getBatch(batchId, object : GetBatchCallback {
                    override fun onBatchLoaded(batch: Batch) {
                        addToCache(batch)
                        callback.onBatchLoaded(batch)
                    }

                    override fun onDataNotAvailable() {
                        callback.onDataNotAvailable()
                    }
                })
            }
        })
    }

    override fun refreshBatches() {
        // Only the flag is set; nothing is reloaded until the next getAllBatches call.
        mCacheIsDirty = true
    }

    override fun deleteBatch(batchId: String) {
        mBatchLocalDataSource.deleteBatch(batchId)
        mBatchRemoteDataSource.deleteBatch(batchId)

        // The batch map is dropped without notifying the listener, unlike saveBatch and
        // updateBatch.
        clearMemoryCache(false)

    }

    private fun getBatchFromRemoteDataSource(
        farmId: String,
        callback: LoadBatchesCallback
    ) {
        // The full remote list replaces this farm's local "my" batches. The dirty flag is cleared
        // after refreshMyLocalDataSource has queued the local reload.
        mBatchRemoteDataSource.getAllBatches(farmId, object :
            LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                refreshMyLocalDataSource(farmId, true, batches, callback)
                mCacheIsDirty = false
            }

            override fun onDataNotAvailable() {
                callback.onDataNotAvailable()
            }
        })
    }

    /**
     * The maps are created lazily. farmId and id must be non-null, or the !! calls throw a
     * NullPointerException, and a batch with an existing id replaces the earlier one.
     */
    private fun addToCache(batch: Batch?) {
        if (batch == null) return

        if (mCachedBatch == null) {
            mCachedBatch = LinkedHashMap()
        }

        if (mCachedBatch!!.get(batch.farmId) == null) {
            mCachedBatch!!.put(batch.farmId!!, HashMap())
        }
        mCachedBatch!!.get(batch.farmId)!!.put(batch.id!!, batch)
    }

    /**
     * Keeps the same lazy two-level structure as the batch cache. batchId and id must be non-null,
     * and a repeated user id overwrites the earlier entry.
     */
    private fun addToCache(batchUser: BatchUser) {
        if (mCachedBatchUsers == null) {
            mCachedBatchUsers = LinkedHashMap()
        }

        if (mCachedBatchUsers!!.get(batchUser.batchId) == null) {
            mCachedBatchUsers!!.put(batchUser.batchId!!, HashMap())
        }
        mCachedBatchUsers!![batchUser.batchId]!![batchUser.id!!] = batchUser
    }

    private fun refreshCache(batches: List<Batch>) {
        if (mCachedBatch == null) {
            mCachedBatch = LinkedHashMap()
        }

        // The map is cleared first, so farms missing from batches disappear. Each batch is
        // regrouped under its own farmId.
        mCachedBatch!!.clear()
        for (batch in batches) {
            addToCache(batch)
        }

        mCacheIsDirty = false
    }

    private fun refreshUserCache(batchUsers: List<BatchUser>) {
        if (mCachedBatchUsers == null) {
            mCachedBatchUsers = LinkedHashMap()
        }

        // The entries of every batch are replaced by the given list, so users of other batches
        // cached earlier are lost.
        mCachedBatchUsers!!.clear()
        for (user in batchUsers) {
            addToCache(user)
        }
    }

    /**
     * Order of steps: drop the batch map, delete one side of the farm's local batches, save the
     * new ones, reload everything local for the farm, then rebuild the cache and call back.
     * Results of the local saves are ignored. If the reload reports no data, the callback is never
     * called.
     */
    private fun refreshMyLocalDataSource(
        farmId: String,
        isMine: Boolean,
        batches: List<Batch>,
        callback: LoadBatchesCallback
    ) {
        mCachedBatch = null

        if (isMine)
            mBatchLocalDataSource.deleteAllMyBatches(farmId)
        else
            mBatchLocalDataSource.deleteAllOtherBatches(farmId)

        for (batch in batches) {
            mBatchLocalDataSource.saveBatch(batch, object : CreateBatchCallback {
                override fun onBatchCreated(batchId: String) {

                }
            })
        }

        mBatchLocalDataSource.getAllBatches(farmId, object : LoadBatchesCallback {
            override fun onBatchesLoaded(batches: List<Batch>) {
                refreshCache(batches)
                callback.onBatchesLoaded(batches)
            }

            override fun onDataNotAvailable() {
            }

        })

    }

    private fun refreshUserLocalDataSource(batchUsers: List<BatchUser>) {
        mCachedBatchUsers = null

        // The batch id is taken from the first user, so the list is expected to belong to a single
        // batch. An empty list falls back to a fixed id.
        val batchId = if (batchUsers.isNotEmpty()) batchUsers[0].batchId else "0"

        // The !! throws if the first user's batchId is null.
        mBatchLocalDataSource.deleteAllBatchUsers(batchId!!)
        for (user in batchUsers) {
            mBatchLocalDataSource.addUser(user, object : BaseDataSource.DataItemCallback<String> {
                override fun onDataItemLoaded(data: String) {

                }

                override fun onDataItemNotAvailable() {

                }

                override fun onError(message: String) {

                }
            })
        }

        // The user map is rebuilt from the input list rather than by re-reading the local source.
        refreshUserCache(batchUsers)
    }


    /**
     * Does a linear scan over a copied list of every cached batch, and returns the first batch
     * whose id matches.
     */
    private fun getBatchWithId(id: String): Batch? {
        if (mCachedBatch == null || mCachedBatch!!.isEmpty()) {
            return null
        } else {
            val batches: MutableList<Batch> = java.util.ArrayList()
            for (farm in ArrayList(mCachedBatch!!.values)) {
                batches.addAll(farm.values)
            }
            for (batch in batches) {
                if (batch.id == id) {
                    return batch
                }
            }
            return null
        }
    }

    /**
     * Only one listener is kept, and a new call replaces the previous one.
     */
    fun setDataUpdatedListener(listener: DataUpdatedListener) {
        mListener = listener
    }

    companion object {
        private var INSTANCE: BatchRepository? = null


        fun getInstance(
            batchesRemoteDataSource: BatchDataSource,
            batchesLocalDataSource: BatchDataSource
        ): BatchRepository {

            // Once the instance exists, the sources passed to later calls are ignored.
            if (INSTANCE == null) {
                INSTANCE = BatchRepository(batchesRemoteDataSource, batchesLocalDataSource)
            }
            return INSTANCE!!
        }

        /**
         * Used for testing purposes.
         */

        fun getTestInstance(
            batchesRemoteDataSource: BatchDataSource,
            batchesLocalDataSource: BatchDataSource
        ): BatchRepository {
            // Returns a fresh instance on every call, separate from the shared INSTANCE, so tests
            // do not share cache state.
            return BatchRepository(batchesRemoteDataSource, batchesLocalDataSource)
        }

    }
}

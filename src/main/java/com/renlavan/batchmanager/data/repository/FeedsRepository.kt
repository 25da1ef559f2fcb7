/*
 * Keeps feed records for batches in a local store and a remote source at the same time, and hands
 * callers local data wrapped with shared loading and error state. Each write logs an entry, sets
 * the shared loading flag, and sends the same record to both sources; the flag is cleared from
 * their completion callbacks. Reads always return local data. The first listFeeds for a batch also
 * starts a remote fetch whose result replaces that batch's local rows. One shared instance comes
 * from getInstance.
 */
package com.renlavan.batchmanager.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renlavan.batchmanager.data.FeedsDataSource
import com.renlavan.batchmanager.data.local.FeedsLocalDataSource
import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.utils.DateUtils

class FeedsRepository(
    private val localDataSource: FeedsLocalDataSource,
    private val remoteDataSource: FeedsDataSource
) {

    /**
     * One loading flag and one error holder are shared by every DataResource this repository
     * returns, so activity on any batch shows in all of them; postValue lets callbacks set them
     * from any thread.
     */
    private val isLoading: MutableLiveData<Boolean> = MutableLiveData()
    private val error: MutableLiveData<Status> = MutableLiveData()
    /**
     * Batch ids whose remote fetch has started, kept for the life of the instance; HashSet.add
     * returns false for an id already present, which is the test listFeeds relies on.
     */
    private val onlineBatches = HashSet<String>()

    fun createFeeds(feeds: Feeds) {

        Logger.log(
            feeds.batchId, "added", " ${feeds.quantity} g of feeds"
        )

        isLoading.postValue(true)
        // Both callbacks clear the flag, so it turns false as soon as the first of the two sources
        // finishes.
        localDataSource.insert(feeds) {
            isLoading.postValue(false)
        }
        remoteDataSource.createFeeds(feeds) {
            isLoading.postValue(false)
        }
    }

    fun listFeeds(batchId: String): DataResource<List<Feeds>> {
        // The remote fetch starts once per batch; later calls for that batch only read local data.
        if (onlineBatches.add(batchId)) {
            listFromRemote(batchId)
        }
        val dataList = localDataSource.listFeeds(batchId)
        return DataResource(dataList, error, isLoading)
    }

    fun listOldFeeds(batchId: String): DataResource<List<Feeding>> {
        // There is no once-per-batch guard here, so every call starts another remote fetch and
        // another local insert of its results.
        listOldFeedsFromRemote(batchId)
        val oldFeeds = localDataSource.listOldFeeds(batchId)
        return DataResource(oldFeeds, error, isLoading)
    }


    private fun listOldFeedsFromRemote(batchId: String) {
        remoteDataSource.listOldFeeds(batchId) {
            localDataSource.insertAllOldFeeds(it)
        }
    }

    fun getFeedsById(id: String): LiveData<Feeds> {
        return localDataSource.getFeedsById(id)
    }

    fun updateFeeds(feeds: Feeds) {
        Logger.log(
            feeds.batchId,
            "updated",
            "feeds for ${DateUtils.parseDateToddMMyyyy(feeds.date)}"
        )
        isLoading.postValue(true)
        localDataSource.update(feeds) {
            isLoading.postValue(false)
        }
        remoteDataSource.updateFeeds(feeds) {

        }
    }

    fun deleteFeeds(feeds: Feeds) {
        Logger.log(
            feeds.batchId, "deleted",
            "feeds for ${DateUtils.parseDateToddMMyyyy(feeds.date)}"
        )
        isLoading.postValue(true)
        localDataSource.deleteFeeds(feeds) { isLoading.postValue(false) }
        remoteDataSource.deleteFeeds(feeds) { isLoading.postValue(false) }
    }

    private fun listFromRemote(batchId: String) {
        isLoading.postValue(true)
        remoteDataSource.listFeeds(batchId) {
            // Replace the cached feeds of the batch with the remote copy
            localDataSource.deleteAllFeeds(batchId)
            // The flag is cleared only after the local insert completes, so it stays true through
            // the whole fetch-delete-insert sequence started in listFromRemote.
            localDataSource.insertAll(it) {
                isLoading.postValue(false)
            }
        }
    }

    companion object {
        @Volatile
        private var instance: FeedsRepository? = null

        fun getInstance(
            localDataSource: FeedsLocalDataSource, remoteDataSource: FeedsDataSource
        ): FeedsRepository {
            // Only the first call's sources are used; arguments passed to later calls are ignored.
            if (instance == null) {
                instance = FeedsRepository(localDataSource, remoteDataSource)
            }
            return instance!!
        }
    }
}

/*
 * Keeps weight records for batches in a local store and a remote source. Each create, update and
 * delete logs an activity entry, writes locally and sends the change remotely. Reads come from
 * local data, and the first list request for a batch also pulls that batch from remote and
 * replaces its local rows. One isLoading flag is shared by every operation.
 */
package com.renlavan.batchmanager.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renlavan.batchmanager.data.WeightDataSource
import com.renlavan.batchmanager.data.local.WeightLocalDataSource
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.data.models.WeightResource
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.utils.DateUtils

class WeightRepository(
    private val localDataSource: WeightLocalDataSource,
    private val remoteDataSource: WeightDataSource
) {
    /**
     * Batch ids already fetched from remote during this instance's life; it is never cleared, so
     * each batch is refreshed at most once.
     */
    private val onlineBatches = HashSet<String>()
    val isLoading = MutableLiveData<Boolean>()
    private val error: MutableLiveData<String> = MutableLiveData()

    fun createWeight(weight: Weight) {
        Logger.log(weight.batchId, Logger.ACTION_ADDED, " ${weight.weight} g to weight")
        isLoading.postValue(true)
        localDataSource.insert(weight)
            {
                isLoading.postValue(false) }
        // Both callbacks clear the shared flag, so it turns false when the first of the two writes
        // finishes.
        remoteDataSource.createWeight(weight) { isLoading.postValue(false) }
    }

    fun listWeights(batchId: String): WeightResource {
        // Remote fetch runs only on the first call for each batch; later calls read only local data.
        if (onlineBatches.add(batchId)) {
            listFromRemote(batchId)
        }
        val data = localDataSource.listWeight(batchId)
        // Every resource returned shares the same error and isLoading objects with all other
        // calls.
        return WeightResource(data, error, isLoading)
    }

    fun getWeightById(id: String): LiveData<Weight> {
        return localDataSource.getWeightById(id)
    }

    fun updateWeight(weight: Weight) {
        Logger.log(weight.batchId, Logger.ACTION_UPDATED, " weight for ${DateUtils.parseDateToddMMyyyy(weight.date)}")
        isLoading.postValue(true)
        localDataSource.update(weight)
            { isLoading.postValue(false) }
        // Only the local update clears isLoading.
        remoteDataSource.updateWeight(weight) { }
    }

    fun deleteWeight(weight: Weight) {
        Logger.log(weight.batchId, Logger.ACTION_DELETED, " weight for ${DateUtils.parseDateToddMMyyyy(weight.date)}")
        isLoading.postValue(true)
        localDataSource.deleteWeight(weight)
        { isLoading.postValue(false) }
        remoteDataSource.deleteWeight(weight) { isLoading.postValue(false) }
    }

    private fun listFromRemote(batchId: String) {
        isLoading.postValue(true)
        remoteDataSource.listWeights(batchId) { list ->
            localDataSource.deleteAllWeight(batchId)
            localDataSource.insertAll(list)
            { isLoading.postValue(false) }
        }
    }

    companion object {
        @Volatile
        private var instance: WeightRepository? = null
        /**
         * After the first call, later arguments are ignored and the stored instance is returned.
         */
        fun getInstance(
            localDataSource: WeightLocalDataSource,
            remoteDataSource: WeightDataSource
        ) =
            instance ?: WeightRepository(localDataSource, remoteDataSource).also {
                instance = it
            }
    }
}

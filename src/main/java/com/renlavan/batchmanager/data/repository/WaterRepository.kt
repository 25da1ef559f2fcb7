/*
 * Keeps water-consumption records of batches in a local store fed by a remote one, and always
 * reads lists from the local store. The first listWaters for a batch starts a remote fetch that
 * replaces that batch's local rows; later calls for it only read locally. Each write is logged,
 * then sent to both sources, with one shared loading flag set before and cleared by each
 * completion callback.
 */
package com.renlavan.batchmanager.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renlavan.batchmanager.data.WaterDataSource
import com.renlavan.batchmanager.data.local.WaterLocalDataSource
import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.utils.DateUtils

class WaterRepository (
    private val localDataSource: WaterLocalDataSource,
    private val remoteDataSource: WaterDataSource
) {
    /**
     * The batches whose remote sync has started, so it runs once per batch.
     */
    private val onlineBatches = HashSet<String>()
    /**
     * Shared across all batches and operations, so any finishing callback clears it even while
     * other work is still running.
     */
    private val isLoading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Status>()

    fun createWater(water: Water) {
        Logger.log(water.batchId,"added", "${water.quantity} ltr to water consumption")
        // Two callbacks post false, so the flag reads false once the first of the local or remote
        // calls completes.
        isLoading.postValue(true)
        localDataSource.insert(water) {
            isLoading.postValue(false)
        }
        remoteDataSource.createWater(water) {
            isLoading.postValue(false)
        }
    }

    fun listWaters(batchId: String):DataResource<List<Water>> {
        // HashSet.add is true only the first time an id is added, and ids are never removed, so a
        // batch is fetched remotely at most once per instance, even if that fetch fails.
        if(onlineBatches.add(batchId)){
            listFromRemote(batchId)
        }
        val data = localDataSource.listWater(batchId)
        return DataResource(data, error, isLoading)
    }

    fun getWaterById(id: String): LiveData<Water> {
        return localDataSource.getWaterById(id)
    }

    fun updateWater(water: Water) {
        Logger.log(water.batchId,"updated", "water for ${DateUtils.parseDateToddMMyyyy(water.date)}")
        isLoading.postValue(true)
        localDataSource.update(water) {
            isLoading.postValue(false)
        }
        remoteDataSource.updateWater(water) {
            isLoading.postValue(false)
        }
    }

    fun deleteWater(water: Water) {
        Logger.log(water.batchId,"deleted", "${water.quantity} ltr of water for "+
                "${DateUtils.parseDateToddMMyyyy(water.date)}")
        isLoading.postValue(true)
        localDataSource.deleteWater(water) {
            isLoading.postValue(false)
        }
        remoteDataSource.deleteWater(water) {
            isLoading.postValue(false)
        }
    }

    private fun listFromRemote(batchId: String) {
        isLoading.postValue(true)
       remoteDataSource.listWaters(batchId) {
            // Old local rows for the batch are deleted before the remote list is inserted, so ids
            // dropped remotely do not linger.
            localDataSource.deletAllWater(batchId)
            localDataSource.insertAll(it) {
                isLoading.postValue(false)
            }
        }
    }

    companion object{
        // For Singleton instantiation
        @Volatile private var INSTANCE: WaterRepository? = null
        fun getInstance(
            localDataSource: WaterLocalDataSource,
            remoteDataSource: WaterDataSource
        ): WaterRepository {
            // @Volatile makes a stored instance visible across threads; the sources given on later
            // calls are ignored once one exists.
            return INSTANCE ?: WaterRepository(localDataSource, remoteDataSource)
                .apply { INSTANCE = this }
        }
    }
}

package com.renlavan.batchmanager.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Store

class StoresRepository {

    /**
     * Each call returns a new MutableLiveData, so separate calls never share one observable.
     */
    fun getStore(id: String): LiveData<Store> {

        return MutableLiveData<Store>()
    }

    fun createStore(
        store: Store,
        onFinish: ((store: Store) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null
    ) {


    }

    fun updateStore(
        store: Store,
        onFinish: ((store: Store) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null
    ) {

    }

    fun listStores(farmId: String): DataResource<List<Store>> {
        TODO("List store implementation not available")
    }

    fun deleteStore(store: Store) {

    }
}

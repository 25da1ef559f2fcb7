/*
 * Holds sales screen state and feeds it through three chains: the farm id maps to a farm sales
 * listing, the filter maps to a filtered query, and the sale id maps to a single sale lookup. Each
 * chain is then switch-mapped onto the data its repository result carries, so observers receive
 * plain sales. setFarmId also copies the farm id into the filter, so both listings follow a farm
 * change. The mode value switches between "all" and "filter" as filters are applied or cleared.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.repository.SalesLiveRepository

class SalesViewModel constructor(private val repository: SalesLiveRepository) : ViewModel() {
    val error = MutableLiveData<Status>()
    val farmId = MutableLiveData<String>()
    val batchId = MutableLiveData<String>()
    val saleId = MutableLiveData<String?>()
    val status = MutableLiveData<Status>()
    val isLoading = MutableLiveData<Boolean>()
    val isEditing = MutableLiveData<Boolean>()
    val filter = MutableLiveData<Filter>()
    val mode = MutableLiveData<String>()


    /**
     * Uses setValue so defaults exist before any observer attaches; it runs before the mapped
     * properties below are built.
     */
    init {
        isLoading.value = false
        isEditing.value = false
        filter.value = Filter()
        mode.value = "all"
    }

    private val salesData  = Transformations.map(farmId) {
        repository.listFarmSales(it)
    }

    /**
     * Each filter change re-queries by the filter's type, id and dates.
     */
    private val salesFilterData = Transformations.map(filter) {
        repository.filterSales(it)
    }

    private val currentSale: LiveData<DataResource<Sale>> = Transformations.map(saleId) {
        // A null sale id is looked up as "0" instead.
        repository.getSaleById(it?:"0")
    }

    val sale: LiveData<Sale> = Transformations.switchMap(currentSale){it.data}

    val sales: LiveData<List<Sale>> = Transformations.switchMap(salesData){it.data}


    val filteredSales: LiveData<List<Sale>> = Transformations.switchMap(salesFilterData){it.data}

    /**
     * Reads the filter synchronously but posts both values, so they reach observers on a later
     * main-thread pass.
     */
    fun setFarmId(farmId: String){
        this.farmId.postValue(farmId)
        val currentFilter = this.filter.value
        val updatedFilter = currentFilter?.copy(farmId = farmId)
        this.filter.postValue(updatedFilter)
    }

    fun setBatchId(batchId: String){
        this.batchId.postValue(batchId)
    }
    fun setSaleId(saleId: String?){
        this.saleId.postValue(saleId)
    }

    /**
     * Sets values directly, unlike the posting setters, so it must run on the main thread.
     */
    fun applyFilter(filter : Filter) {
        // apply the new filter
        this.filter.value = filter
        mode.value = "filter"
    }


    fun clearFilter() { // clear the filter
        filter.value = Filter()
        mode.value = "all"
    }
    /**
     * Editing ends only when the repository invokes the callback; delete below never touches
     * isEditing.
     */
    fun createSale(sale: Sale){
        repository.create(sale){
            isEditing.postValue(false)
        }

    }

    fun updateSale(sale: Sale){
        repository.update(sale){
            isEditing.postValue(false)
        }
    }

    fun deleteSale(sale: Sale){
        repository.deleteSales(sale)
    }

    fun stopEditing(){
        isEditing.postValue(false)
    }

}

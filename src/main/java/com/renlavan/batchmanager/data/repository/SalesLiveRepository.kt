/*
 * Keeps sales in a local store and a remote source together, while every read comes from local
 * data wrapped with shared loading and error state. Each write logs the change and then sends the
 * sale to remote before local; only the local call receives the caller's onFinish. Remote data
 * arrives through a per-farm listener. listFarmSales or a "Farm" filter starts it at most once per
 * farm, and it replaces that farm's local sales on each delivery. Batch and single-sale reads
 * never contact remote.
 */
package com.renlavan.batchmanager.data.repository

import androidx.lifecycle.MutableLiveData

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.SalesDataSource
import com.renlavan.batchmanager.data.local.SalesLocalSource
import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.Logger
import com.renlavan.batchmanager.utils.Currency

class SalesLiveRepository(
    val local: SalesLocalSource,
    val remote: SalesDataSource
) {

    /**
     * Farm ids whose remote listener has started; listFarmSales and filterSales share this set, so
     * whichever runs first for a farm stops the other from starting a second listener.
     */
    private val onlineFarms = HashSet<String>()
    private val isLoading: MutableLiveData<Boolean> = MutableLiveData()
    private val error: MutableLiveData<Status> = MutableLiveData()

    fun create(sale: Sale, onFinish: (() -> Unit)? = null) {
        Logger.log(
            sale.batchId, "added",
            "${sale.item} for  ${Currency.format(sale.totalAmount)} to Sales"
        )
        // onFinish is tied to the local insert only, so it can fire before the remote save is
        // done.
        remote.saveData(sale)
        local.insertSale(sale, onFinish)
    }

    fun listFarmSales(farmId: String): DataResource<List<Sale>> {
        // Each farm gets one remote listener.
        if (onlineFarms.add(farmId)) {
            observeRemote(farmId)
        }
        val dataList = local.listFarmSales(farmId)
        return DataResource(dataList, error, isLoading)
    }

    fun filterSales(filter: Filter): DataResource<List<Sale>> {
        // A remote listener starts only for a "Farm" filter whose farm has none yet; every other
        // case just queries local data.
        if (!(filter.type == "Farm" && onlineFarms.add(filter.id))) {
            return DataResource(local.filterSales(filter), error, isLoading)
        }
        // Example: filter type "Farm" with id "f1" seen for the first time makes add return true,
        // so the listener starts here; a second call finds "f1" present and returns early; any
        // other type short-circuits before add, leaving the set unchanged.
        observeRemote(filter.id)
        return DataResource(local.filterSales(filter), error, isLoading)
    }


    fun listBatchSales(batchId: String): DataResource<List<Sale>> {
        val sales = local.listBatchSales(batchId)
        return DataResource(sales, error, isLoading)
    }

    fun getSaleById(id: String?): DataResource<Sale> {
        // A null id becomes "0" so the local lookup always receives a string.
        val sale = local.getSaleById(id ?: "0")
        return DataResource(sale, error, isLoading)
    }

    fun update(
        sale: Sale,
        onFinish: (() -> Unit)? = null
    ) {
        Logger.log(
            sale.batchId, "updated",
            "${sale.item} for ${Currency.format(sale.totalAmount)} in Sales"
        )
        remote.updateData(sale)
        local.updateSale(sale, onFinish)
    }


    fun deleteSales(sale: Sale) {
        Logger.log(
            sale.batchId, "deleted",
            "${sale.item} of ${PreferenceUtils.currency} ${Currency.format(sale.totalAmount)} on ${sale.date} from Sales"
        )
        remote.deleteDataItem(sale, "")
        local.deleteDataItem(sale, "")
    }

    private fun observeRemote(farmId: String) {
        remote.observeData(object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                // Each delivery clears the farm's local sales before inserting the new list, so
                // local rows mirror the latest remote snapshot; empty and error callbacks leave
                // local rows as they are.
                local.deleteAllForFarm(farmId)
                local.insertAllSales(data)
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }
        }, farmId)
    }

    companion object {

        @Volatile
        private var instance: SalesLiveRepository? = null

        fun getInstance(
            local: SalesLocalSource, remote: SalesDataSource
        ): SalesLiveRepository {
            // Only the first call's sources are used; arguments passed to later calls are ignored.
            if (instance == null) {
                instance = SalesLiveRepository(local, remote)
            }
            return instance!!
        }
    }
}

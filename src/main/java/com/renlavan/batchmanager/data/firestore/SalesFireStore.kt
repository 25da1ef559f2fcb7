/*
 * Reads and writes sale documents in the Firestore "sales" collection and reports results through
 * the data-source callbacks. Single loads send a failed query to the same empty or not-available
 * callback as a missing result. Observing a farm's sales also starts a one-off pass that reads
 * that farm's batches and writes each batch's farmId into any of its sales that lack one. The live
 * listener then sees those writes.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.SalesDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Sale

class SalesFireStore : SalesDataSource{

    private val db = FirebaseFirestore.getInstance().collection("sales")
    private val batchDb = FirebaseFirestore.getInstance().collection("batches")
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Sale>) {
        // A failed query also calls onEmptyData, so callers cannot tell an error apart from a
        // batch with no sales.
        db.whereEqualTo("batchId", batchId).get().addOnCompleteListener { task->
            if (task.isSuccessful){
                val result = mutableListOf<Sale>()
                task.result!!.forEach { item ->
                    result.add(item.toObject(Sale::class.java))
                }
                if(result.size > 0){
                    callback.onDataLoaded(result)
                }else{
                    callback.onEmptyData()
                }
            }else{
                callback.onEmptyData()
            }
        }
    }

    override fun getTotalSales(batchId: String, callback: SalesDataSource.OnTotalSales) {

    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Sale>) {
        db.document(id).get().addOnCompleteListener { task->
            if (task.isSuccessful){
                val item = task.result!!.toObject(Sale::class.java)
                // toObject returns null when the document does not exist, and that case is
                // reported as not available.
                if (item != null) callback.onDataItemLoaded(item) else callback.onDataItemNotAvailable()
            }else{
                callback.onDataItemNotAvailable()
            }
        }
    }

    override fun saveData(data: Sale) {
        // set overwrites the whole document under the sale's id, so saving and updating behave the
        // same.
        db.document(data.id).set(data)
    }

    override fun updateData(data: Sale) {
        db.document(data.id).set(data)
    }

    override fun deleteDataItem(item: Sale, batchId: String) {
        db.document(item.id).delete()
    }

    override fun deleteAllData(batchId: String) {

    }

    override fun notifyDataChanged() {

    }

    override fun clearCache() {

    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Sale>, vararg referenceIds: String) {
        // Needs at least one reference id. The first is used as the farm id and any others are
        // ignored.
        db.whereEqualTo("farmId", referenceIds[0]).addSnapshotListener { value, error ->
            if (value!= null){
                // Snapshots that still hold unconfirmed local writes are skipped. The listener
                // fires again once those writes are committed, and that includes the farmId
                // backfill writes made below.
                if (!value.metadata.hasPendingWrites()){
                    val result = mutableListOf<Sale>()
                    value.forEach { item ->
                        result.add(item.toObject(Sale::class.java))
                    }
                    callback.onDataLoaded(result)
                }
            }
        }

        // Runs on every call, after the listener is registered, and does not wait for its first
        // snapshot.
        migrateSales(referenceIds[0])
    }

    private fun migrateSales(farmId: String) {
        batchDb.whereEqualTo("farmId", farmId).get()
            .addOnCompleteListener{ task ->
                if (task.isSuccessful){
                    task.result!!.forEach { item ->
                        val batch = item.toObject(Batch::class.java)
                        updateSales(batch)
                    }
                }
            }
    }

    private fun updateSales(batch: Batch) {
        getAll(batch.id, object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                data.forEach { item ->
                    if (item.farmId == null || item.farmId == ""){
                        item.farmId = batch.farmId
                        updateData(item)
                    }
                }
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }

        })
    }

    override fun refreshData() {

    }

}

/*
 * Stores feeding records in a top-level Firestore "feeds" collection, keyed by record id and tied
 * to a batch through each record's batchId field. Reads use the default source and filter lists by
 * batchId. Saves, updates and deletes do not attach a completion listener, so no outcome is
 * reported. observeData streams a batch's records to the callback each time the server-confirmed
 * set changes.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.FeedingDataSource
import com.renlavan.batchmanager.data.models.Feeding

class FeedingFireStore : FeedingDataSource {
    private val db: CollectionReference = FirebaseFirestore.getInstance().collection("feeds")

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Feeding>) {
        // Reads use the default source, which tries the server and falls back to the local cache.
        db.whereEqualTo("batchId", batchId).get().addOnCompleteListener { task ->
            if(task.isSuccessful){
                val records = mutableListOf<Feeding>()
                for(document in task.result!!){
                    records.add(document.toObject(Feeding::class.java))
                }
                if(records.isNotEmpty()) callback.onDataLoaded(records)
                else
                    callback.onEmptyData()
            }else callback.onEmptyData()
        }
    }

    override fun getOne(
        id: String,
        batchId: String,
        callback: BaseDataSource.DataItemCallback<Feeding>
    ) {
        // The lookup uses the id alone, and batchId plays no part in it.
        db.document(id).get().addOnCompleteListener { task->
            val feeding = if(task.isSuccessful) task.result!!.toObject(Feeding::class.java) else null
            if(feeding != null)
                callback.onDataItemLoaded(feeding)
            else
                callback.onDataItemNotAvailable()
        }
    }

    override fun saveData(data: Feeding) {
        // Both saveData and updateData replace the whole document, so saving an existing id
        // overwrites it.
        db.document(data.id).set(data)
    }

    override fun updateData(data: Feeding) {
        db.document(data.id).set(data)
    }

    override fun deleteDataItem(item: Feeding, batchId: String) {
        // The document is deleted by id only, and batchId is not checked.
        db.document(item.id).delete()
    }

    override fun deleteAllData(batchId: String) {

    }

    override fun observeData(
        callback: BaseDataSource.DataLoadCallback<Feeding>,
        vararg referenceIds: String
    ) {
        // referenceIds[0] must be the batch id, and an empty vararg throws
        // ArrayIndexOutOfBoundsException.
        db.whereEqualTo("batchId", referenceIds[0]).addSnapshotListener(EventListener { value, error ->
            if(value != null){
                // Ignore local snapshots that are not yet written to the server
                if(!value.metadata.hasPendingWrites()){
                    val feeds = mutableListOf<Feeding>()
                    for (document in value){
                        feeds.add(document.toObject(Feeding::class.java))
                    }
                    // A batch with no records is delivered as an empty list rather than through
                    // onEmptyData.
                    callback.onDataLoaded(feeds)
                }
            }
        })
    }

    override fun getMortalityRate(batchId: String, callback: FeedingDataSource.OnMortalityRate) {

    }

    override fun notifyDataChanged() {

    }

    override fun clearCache() {

    }

    override fun refreshData() {

    }
}

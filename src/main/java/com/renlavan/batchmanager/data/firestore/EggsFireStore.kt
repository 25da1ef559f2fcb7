/*
 * Stores egg records in the Firestore "eggs" collection, using each record's id as its document
 * id. Writes are sent without completion listeners, so nothing reports their failure. Reads map
 * documents back with toObject and answer through BaseDataSource callbacks, either once per
 * request or continuously through a snapshot listener on one batch.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.EggsDataSource
import com.renlavan.batchmanager.data.models.Eggs

class EggsFireStore : EggsDataSource {
    private val db: CollectionReference = FirebaseFirestore.getInstance().collection("eggs")
    override fun saveData(data: Eggs) {
        db.document(data.id).set(data)
    }

    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Eggs>) {
        db.whereEqualTo("batchId", batchId).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val list = ArrayList<Eggs>()
                // isSuccessful guarantees a result here, hence the non-null assertion. A query
                // that matches nothing falls through to onEmptyData.
                val result = task.result!!
                for (document in result) {
                    list.add(document.toObject(Eggs::class.java))
                }
                if (list.size > 0) {
                    callback.onDataLoaded(list)
                } else {
                    callback.onEmptyData()
                }
            } else callback.onEmptyData()
        }
    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Eggs>) {
        db.document(id).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val data = task.result?.toObject(Eggs::class.java)
                if (data != null) {
                    callback.onDataItemLoaded(data)
                } else callback.onDataItemNotAvailable()
            } else callback.onDataItemNotAvailable()
        }
    }

    /**
     * set replaces the whole document, so an update must carry every field, not only the changed
     * ones.
     */
    override fun updateData(data: Eggs) {
        db.document(data.id).set(data)
    }

    override fun deleteDataItem(item: Eggs, batchId: String) {
        db.document(item.id).delete()
    }

    override fun deleteAllData(batchId: String) {
        //todo
    }

    override fun getTotalEggs(batchId: String, callback: EggsDataSource.OnEggsTotal) {
    }

    override fun notifyDataChanged() {
    }

    override fun refreshData() {
        //No implemented
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Eggs>, vararg referenceIds: String) {
        // The batch id is taken from the first vararg, which must be present. Pending-write
        // snapshots are ignored, so for example a local save triggers a callback only once the
        // write is confirmed, and an empty result still reaches onDataLoaded.
        db.whereEqualTo("batchId", referenceIds[0]).addSnapshotListener { snapshot, _ ->
            if (null != snapshot && !snapshot.metadata.hasPendingWrites()) {
                val list = ArrayList<Eggs>()
                for (document in snapshot) {
                    list.add(document.toObject(Eggs::class.java))
                }
                callback.onDataLoaded(list)
            }
        }
    }

    override fun clearCache() {
    }
}

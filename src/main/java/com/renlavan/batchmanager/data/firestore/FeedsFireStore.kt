/*
 * Keeps feed records for batches in the Firestore "feeding" collection, one document per record
 * id, and reads older Feeding records from the "feeds" collection. Current records come from a
 * live query on batchId that hands the full matching list to onSuccess whenever it changes, while
 * older ones come from a one-time fetch. Create and update both write the whole record with set,
 * so either one adds or replaces the document.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.renlavan.batchmanager.data.FeedsDataSource
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Feeds

class FeedsFireStore : FeedsDataSource {

    private val db = FirebaseFirestore.getInstance().collection("feeding")
    private val oldDb = FirebaseFirestore.getInstance().collection("feeds")

    override fun createFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit) {
        db.document(feeds.id).set(feeds)
    }

    override fun getFeeds(id: String, onSuccess: (Feeds) -> Unit) {

    }

    override fun listFeeds(batchId: String, onSuccess: (List<Feeds>) -> Unit) {

        // The listener stays registered, so onSuccess can run many times, each time with the
        // complete list for the batch rather than only the changed documents.
        db.whereEqualTo("batchId", batchId)
            .addSnapshotListener(object: EventListener<QuerySnapshot>{
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    snapshot?.let {
                        // Snapshots that hold local writes not yet committed to the server are
                        // skipped, and a null snapshot after an error delivers nothing.
                        if(!it.metadata.hasPendingWrites()) {
                            val feeds = it.toObjects(Feeds::class.java)
                            onSuccess(feeds)
                        }
                    }
                }

            })

    }

    override fun listOldFeeds(batchId: String, onSuccess: (List<Feeding>) -> Unit) {
        oldDb
            .whereEqualTo("batchId", batchId)
            .get()
            .addOnSuccessListener {
                it?.let {
                    val feeding = it.toObjects(Feeding::class.java)
                    onSuccess(feeding)
                }
            }
    }

    override fun updateFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit) {
        // set replaces every field of the stored document and creates the document if it is
        // missing.
        db.document(feeds.id).set(feeds)
    }

    override fun deleteFeeds(feeds: Feeds, onSuccess: () -> Unit) {
        db.document(feeds.id).delete()
    }
}

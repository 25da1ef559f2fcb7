/*
 * Persists Weight records in the Firestore "weight" collection, one document per record keyed by
 * weight.id. Create and update both overwrite that document with set, and delete removes it.
 * listWeights registers a continuing query listener for one batchId that re-delivers the full
 * matching list on each change.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.data.WeightDataSource
import com.renlavan.batchmanager.data.models.Weight

class WeightFireStore : WeightDataSource {
    private val db = FirebaseFirestore.getInstance().collection("weight")

    override fun createWeight(weight: Weight, onSuccess: (Weight) -> Unit) {
        val doc = db.document(weight.id)
        doc.set(weight)
    }

    override fun listWeights(batchId: String, onSuccess: (List<Weight>) -> Unit) {
        // Null snapshots and snapshots with pending local writes are skipped before each document
        // is mapped into a Weight.
        db.whereEqualTo("batchId", batchId)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null && !snapshot.metadata.hasPendingWrites()) {
                    val weights = snapshot.map { it.toObject(Weight::class.java) }
                    onSuccess(weights)
                }
            }
    }

    override fun updateWeight(weight: Weight, onSuccess: (Weight) -> Unit) {
        val doc = db.document(weight.id)
        doc.set(weight)
    }

    override fun deleteWeight(weight: Weight, onSuccess: () -> Unit) {
        val doc = db.document(weight.id)
        doc.delete()
    }

    override fun getWeight(id: String, onSuccess: (Weight) -> Unit) {

    }

}

/*
 * Keeps Water records in the Firestore "water" collection, one document per record at water.id;
 * createWater and updateWater both overwrite that document with set, and deleteWater removes it.
 * listWaters registers a listener that stays active, so onSuccess runs again with the whole
 * matching list whenever documents for that batchId change.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.renlavan.batchmanager.data.WaterDataSource
import com.renlavan.batchmanager.data.models.Water

class WaterFirestore : WaterDataSource {
    val db = FirebaseFirestore.getInstance().collection("water")
    override fun createWater(water: Water, onSuccess: (Water) -> Unit) {
      val doc = db.document(water.id)
        doc.set(water)
    }

    override fun listWaters(batchId:String, onSuccess: (List<Water>) -> Unit) {
        val query = db.whereEqualTo("batchId", batchId)
query.addSnapshotListener(object : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // A null snapshot, or one that still holds unconfirmed local writes, is ignored, so the
        // list reaches onSuccess only once no local write is pending.
        if (snapshot != null && !snapshot.metadata.hasPendingWrites()) {
            val waters = snapshot.map { it.toObject(Water::class.java) }
            onSuccess(waters)
        }
    }
})
    }

    override fun updateWater(water: Water, onSuccess: (Water) -> Unit) {
        val doc = db.document(water.id)
        doc.set(water)
    }

    override fun deleteWater(water: Water, onSuccess: () -> Unit) {
        val doc = db.document(water.id)
        doc.delete()
    }

    override fun getWater(id: String, onSuccess: (Water) -> Unit) {

    }
}

/*
 * Writes and reads activity logs kept under each farm document in a "logs" subcollection, newest
 * first by time, in pages of 30. A batch log is written only after its batch is fetched, which
 * supplies the batch name and farm id. A log without a batch is filed under the farm id stored in
 * preferences. Setting a live listener also starts moving logs still kept under each of the farm's
 * batches into the farm subcollection. Paging continues from a time value the caller passes, and
 * every result reaches the caller through LogsCallBack.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.renlavan.batchmanager.data.ActivityLogDataSource
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.utils.DateUtils

class LogsFirestore : ActivityLogDataSource {

    private val batchCollection = FirebaseFirestore.getInstance().collection("batches")
    private val farmCollection = FirebaseFirestore.getInstance().collection("farms")

    companion object {
        // One shared instance is built when the companion loads, and getInstance hands it out.
        private val instance = LogsFirestore()

        internal fun getInstance() = instance
    }

    override fun log(log: ActivityLog) {

        // A null or empty batchId takes the farm branch. Otherwise nothing is written until the
        // batch read succeeds, and if the batch document is missing or fails to load, the log is
        // dropped.
        if(log.batchId != null && log.batchId?.isNotEmpty() == true) {
            batchCollection.document(log.batchId).get()
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(snapshot: DocumentSnapshot) {
                        val batch = snapshot.toObject(Batch::class.java)
                        batch?.let {
                            log.batchName = it.name
                            log.farmId = it.farmId
                            // The document is keyed by log.id, so logging the same log twice
                            // replaces one document rather than adding a second.
                            farmCollection.document(log.farmId).collection("logs").document(log.id).set(log)
                        }
                    }

                })
        } else {
            // for farm logs
            log.batchName = "Farm"
            // Farm logs get the fixed name "Farm" and the farm id held in preferences.
            log.farmId = PreferenceUtils.getFarmId()
            farmCollection.document(log.farmId).collection("logs").document(log.id).set(log)
        }

    }

    override fun getLogs(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        // Only the local cache is read, not the server, so the result is at most the 30 newest
        // logs already cached, and the count passed to onLoad is always 0 here.
        farmCollection.document(farmId).collection("logs")
            .orderBy("time", Query.Direction.DESCENDING).limit(30)
            .get(Source.CACHE)
            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {
                    if (task.isSuccessful && task.result != null) {
                        callBack.onLoad(
                            ArrayList(task.result!!.toObjects(ActivityLog::class.java)),
                            0
                        )
                    } else callBack.onError("Failed to get logs")
                }

            })
    }

    override fun setListener(
        farmId: String,
        callBack: ActivityLogDataSource.LogsCallBack
    ) {
        farmCollection.document(farmId).collection("logs")
            .orderBy("time", Query.Direction.DESCENDING).limit(30)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    // On an error the snapshot is null, yet onLoad still runs with an empty list
                    // and a count of 0. Each later change to the 30 newest logs calls onLoad
                    // again.
                    var todaysCount = 0
                    val logs = ArrayList<ActivityLog>()
                    snapshot?.let {
                        logs.addAll(
                            it.toObjects(ActivityLog::class.java)
                        )
                        logs.forEach {
                            // Only logs that DateUtils.cameAfter accepts are counted among the 30
                            // fetched, so todaysCount never exceeds 30.
                            if(DateUtils.cameAfter(it.time)) todaysCount++
                        }
                    }
                    callBack.onLoad(logs, todaysCount)
                }

            })
        // The move runs each time a listener is set. Logs it copies into the farm subcollection
        // then reach the listener above.
        migrateLogs(farmId)
    }

    override fun loadMore(
        farmId: String,
        lastDate: String,
        callBack: ActivityLogDataSource.LogsCallBack
    ) {
        val result = ArrayList<ActivityLog>()
        // startAt is inclusive, so logs whose time equals lastDate come back at the top of the
        // page. Passing the time of the last loaded log therefore repeats that log.
        farmCollection.document(farmId).collection("logs")
            .orderBy("time", Query.Direction.DESCENDING)
            .startAt(lastDate)
            .limit(30)
            .get()
            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {
                    // A failed query is reported, not loaded as an empty page. The count is always
                    // 0 here.
                    if (task.isSuccessful) {
                        if (task.result != null)
                            result.addAll(task.result!!.toObjects(ActivityLog::class.java))
                        callBack.onLoad(result, 0)
                    } else callBack.onError("Failed to load more logs")
                }
            })
    }

    /**
     * Every batch whose farmId matches has its logs moved. If the query fails, nothing happens.
     */
    private fun migrateLogs(farmId: String) {
        batchCollection.whereEqualTo("farmId", farmId).get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot>{
                override fun onSuccess(snapshot: QuerySnapshot) {
                    snapshot.toObjects(Batch::class.java).forEach {
                        moveLogs(it)
                    }
                }

            })
    }

    private fun moveLogs(batch: Batch) {
        batchCollection.document(batch.id).collection("logs").get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(snapshot: QuerySnapshot) {
                    val logs = snapshot.toObjects(ActivityLog::class.java)
                    logs.forEach {
                        // Each log takes the farm id and name of the batch it sat under before it
                        // is copied.
                        it.farmId = batch.farmId
                        it.batchName = batch.name
                        // The log keeps its document id, so running the move again overwrites the
                        // same farm log.
                        // The batch log is deleted only once its copy is written, so a failed copy
                        // keeps it for the next move.
                        farmCollection.document(batch.farmId).collection("logs").document(it.id).set(it)
                            .addOnSuccessListener { _ -> batchCollection.document(batch.id).collection("logs").document(it.id).delete() }
                    }
                }

            })
    }
}

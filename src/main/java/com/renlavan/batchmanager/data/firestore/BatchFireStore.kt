/*
 * Reads and writes batch data in Cloud Firestore for BatchDataSource, and every result goes back
 * through the callback passed in rather than as a return value. Batches live in the "batches"
 * collection and are found either by farmId or by their "users" array. Membership records live in
 * "batch_users" and point back to a batch through batchId; addUser and removeUser also change the
 * batch's "users" array to match. One-shot reads use get() and report once, while the observe
 * methods attach snapshot listeners that report on each server change for as long as the listener
 * stays attached.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchRecords
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

class BatchFireStore: BatchDataSource {

    /**
     * Each reference comes from the default Firestore instance when the object is built; the
     * sales, expenses, eggs, feeds and deaths references are used only by deleteBatch.
     */
    private val batchCollection = FirebaseFirestore.getInstance().collection("batches")
    private val batchUserCollection = FirebaseFirestore.getInstance().collection("batch_users")
    private val salesCollection = FirebaseFirestore.getInstance().collection("sales")
    private val expensesCollection = FirebaseFirestore.getInstance().collection("expenses")
    private val eggsCollection = FirebaseFirestore.getInstance().collection("eggs")
    private val feedsCollection = FirebaseFirestore.getInstance().collection("feeds")
    private val deathsCollection = FirebaseFirestore.getInstance().collection("deaths")
    private val standardsCollection = FirebaseFirestore.getInstance().collection("standards")


    override fun getAllBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        // Keyed by batch id, so if two documents map to the same id, only the last one read is
        // kept and the list passed on has one entry per id.
        val batches = HashMap<String, Batch>()
        // Reading from Source.SERVER skips the local cache, so with no network the task fails and
        // the caller gets onDataNotAvailable instead of cached batches.
        batchCollection
            .whereEqualTo("farmId", farmId)

            .get(Source.SERVER) // <-- Always server
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    for (document in task.result!!) {
                        val batch = document.toObject(Batch::class.java)
                        batches[batch.id] = batch
                    }
                    // An empty result goes to onDataNotAvailable, the same callback as a failed
                    // query, so the caller cannot tell the two cases apart.
                    if(batches.isNotEmpty()){
                        callback.onBatchesLoaded(ArrayList(batches.values))
                    }else{
                        callback.onDataNotAvailable()
                    }
                }else{
                    callback.onDataNotAvailable()
                }
            }
    }

    /**
     * Calls onBatchesLoaded on every server snapshot, including an empty list when the farm has no
     * batches; a snapshot that arrives as null causes no callback.
     */
    override fun observeMyBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        batchCollection
            .whereEqualTo("farmId", farmId)
            .addSnapshotListener { value, error ->
                if (value != null){
                    // Ignore local pending writes
                    if (value.metadata.hasPendingWrites()) {
                        // Skipping these snapshots means a batch written on this device is
                        // reported only once the server has confirmed it, not as the local copy
                        // made before that.
                        return@addSnapshotListener
                    }
                    val batches =
                        ArrayList(value.toObjects(Batch::class.java))
                     callback.onBatchesLoaded(batches)

                }
            }
    }

    /**
     * Matches batches whose "users" array holds the signed-in user id from PreferenceUtils, which
     * is the array that addUser and removeUser change; an empty result is passed on as an empty
     * list.
     */
    override fun observeOtherBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        batchCollection
            .whereArrayContains("users", PreferenceUtils.userId)
            .addSnapshotListener { value, error ->
                if (value != null){
                    // Ignore local pending writes
                    if (value.metadata.hasPendingWrites()) {
                        return@addSnapshotListener
                    }
                    val batches =
                        ArrayList(value.toObjects(Batch::class.java))
                    if(batches.size > 0) callback.onBatchesLoaded(batches) else callback.onBatchesLoaded(ArrayList())
                }
            }

    }

    /**
     * Filters on farmId and on status equal to "closed", the value closeBatch writes. With no
     * Source given, Firestore may answer from cached data when the server cannot be reached.
     */
    override fun getArchivedBatches(farmId: String, callback: BatchDataSource.LoadBatchesCallback) {
        batchCollection
            .whereEqualTo("farmId", farmId)
            .whereEqualTo("status", "closed")
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful){
                    val batches = ArrayList<Batch>()
                    for (batch in it.result!!){
                        batches.add(batch.toObject(Batch::class.java))
                    }
                    if(batches.size > 0) callback.onBatchesLoaded(batches) else callback.onDataNotAvailable()
                }else{
                    callback.onDataNotAvailable()
                }
            }
    }

    /**
     * A missing document still completes successfully, but toObject then returns null, so that
     * case also ends in onDataNotAvailable.
     */
    override fun getBatch(batchId: String, callback: BatchDataSource.GetBatchCallback) {
        batchCollection
            .document(batchId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful){
                    val batch = it.result!!.toObject(Batch::class.java)
                    if (batch != null) callback.onBatchLoaded(batch) else callback.onDataNotAvailable()
                }else{
                    callback.onDataNotAvailable()
                }
            }
    }

    /**
     * set replaces the whole document at batch.id, creating it if absent; onBatchCreated receives
     * that id only after the write succeeds.
     */
    override fun saveBatch(batch: Batch, callback: BatchDataSource.CreateBatchCallback) {
        batchCollection
            .document(batch.id)
            .set(batch)
            .addOnCompleteListener {
                if (it.isSuccessful){
                    callback.onBatchCreated(batch.id)
                }
            }
    }

    /**
     * Overwrites the whole document like saveBatch, but nothing waits for the write or reports how
     * it ended.
     */
    override fun updateBatch(batch: Batch) {
        batchCollection
            .document(batch.id)
            .set(batch)
    }

    /**
     * update changes only the status field and keeps the rest of the document; Firestore rejects
     * update on a document that does not exist, and no listener here observes the outcome.
     */
    override fun closeBatch(batchId: String) {
        val batchUpdates = mutableMapOf<String, Any>(
            "status" to "closed",
        )
        batchCollection
            .document(batchId)
            .update(batchUpdates)
    }

    /**
     * The membership document is written first, and the batch's "users" array changes only after
     * that write succeeds. arrayUnion adds the user id at most once, so repeated adds leave a
     * single entry. onDataItemLoaded gets an empty string without waiting for the array update.
     */
    override fun addUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        batchUserCollection
            .document(user.id)
            .set(user)
            .addOnCompleteListener {
                if (it.isSuccessful){
                    batchCollection
                        .document(user.batchId)
                        .update("users", FieldValue.arrayUnion(user.userId))
                    callback.onDataItemLoaded("")
                }else{
                    callback.onError("Failed to add user")
                }
            }

    }

    /**
     * The array removal and the membership delete start together, with no order between them;
     * arrayRemove drops every copy of the user id. The callback fires once the delete completes,
     * whether or not it succeeded.
     */
    override fun removeUser(user: BatchUser, callback: BaseDataSource.DataItemCallback<String>) {
        batchCollection
            .document(user.batchId)
            .update("users", FieldValue.arrayRemove(user.userId))
        batchUserCollection
            .document(user.id)
            .delete()
            .addOnCompleteListener { callback.onDataItemLoaded("") }
    }

    /**
     * Three outcomes map to three callbacks: a failed query goes to onError, no matching documents
     * goes to onEmptyData, and otherwise the whole list goes to onDataLoaded.
     */
    override fun getBatchUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        batchUserCollection
            .whereEqualTo("batchId", batchId)
            .get().addOnCompleteListener { task ->
                if (task.isSuccessful){
                    val batchUsers = ArrayList<BatchUser>()
                    for (batchUser in task.result!!){
                        batchUsers.add(batchUser.toObject(BatchUser::class.java))
                    }
                    if(batchUsers.size > 0) callback.onDataLoaded(batchUsers) else callback.onEmptyData()
                } else {
                    callback.onError("Users not found")
                }
            }
    }

    /**
     * Filters on both batchId and userId. If several membership documents share the pair, only the
     * first is used, and with no ordering set, Firestore decides which one that is.
     */
    override fun getBatchUser(batchId: String, userId: String, callback: BaseDataSource.DataItemCallback<BatchUser>) {
        batchUserCollection
            .whereEqualTo("batchId", batchId)
            .whereEqualTo("userId", userId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful){
                    val result = it.result!!
                    if(result.documents.size > 0){
                        val user = it.result!!.documents[0].toObject(BatchUser::class.java)!!
                        callback.onDataItemLoaded(user)
                    }else{
                        callback.onDataItemNotAvailable()
                    }
                }else{
                    callback.onError("User not found")
                }
            }
    }

    /**
     * Overwrites the membership document under its own id and, on success, hands back the same
     * object that was passed in.
     */
    override fun updateBatchUser(
        user: BatchUser,
        callback: BaseDataSource.DataItemCallback<BatchUser>
    ) {
        batchUserCollection
            .document(user.id).set(user)
            .addOnCompleteListener {
                if (it.isSuccessful) callback.onDataItemLoaded(user) else callback.onError("Failed to update user")
            }
    }

    /**
     * Unlike observeMyBatches, an empty snapshot goes to onEmptyData rather than passing on an
     * empty list.
     */
    override fun observeBatchesUsers(batchId: String, callback: BaseDataSource.DataLoadCallback<BatchUser>) {
        batchUserCollection
            .whereEqualTo("batchId", batchId)
            .addSnapshotListener { value, error ->
                if (value != null) {
                    // Ignore local pending writes
                    if (value.metadata.hasPendingWrites()) {
                        return@addSnapshotListener
                    }
                    val users =
                        ArrayList(value.toObjects(BatchUser::class.java))
                    if (users.size > 0) callback.onDataLoaded(users) else callback.onEmptyData()
                }
            }


    }

    override fun getTodayRecords(onResults: (BatchRecords) -> Unit) {
    }

    override fun deleteAllBatchUsers(batchId: String) {
    }

    //personal batches
    override fun deleteAllMyBatches(farmId: String) {
    }

    //shared batches

    override fun deleteAllOtherBatches(farmId: String) {
    }

    /**
     * The batch document, its vaccination and logs subcollections and every linked record are
     * deleted separately. Deleting a parent document in Firestore does not remove the documents in
     * its subcollections, so each subcollection is read and its documents are deleted one by one.
     */
    override fun deleteBatch(batchId: String) {
        batchCollection
            .document(batchId)
            .delete()
        batchCollection.document(batchId).collection("vaccination").get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }
        batchCollection.document(batchId).collection("logs").get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }
        // Records in the top-level collections are linked only by their batchId field, so each
        // collection is queried and its matches deleted. None of these deletes waits for another
        // or forms one atomic step, and nothing reports when they finish; a query that fails leaves
        // its records.
        salesCollection
            .whereEqualTo("batchId", batchId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }
        expensesCollection
            .whereEqualTo("batchId", batchId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }
        deathsCollection
            .whereEqualTo("batchId", batchId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }
        eggsCollection
            .whereEqualTo("batchId", batchId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }
        feedsCollection
            .whereEqualTo("batchId", batchId)
            .get()
            .addOnCompleteListener {
                if (it.isSuccessful) for (document in it.result!!){
                    document.reference.delete()
                }
            }

    }

    override fun refreshBatches() {
    }

    override fun notifyDataChanged() {
    }

    override fun clearMemoryCache(thenNotify: Boolean) {
    }

    fun getStandards(){
    }

}

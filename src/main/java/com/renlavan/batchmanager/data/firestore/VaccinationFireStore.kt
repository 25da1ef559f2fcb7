/*
 * Stores vaccination schedules, their vaccinations and per-batch vaccination checks in Cloud
 * Firestore, and serves both the vaccination and the schedule data-source interfaces. A schedule
 * is a document in "vaccination_schedules" with a "vaccinations" subcollection. A batch document
 * in "batches" holds a "vaccination" subcollection of checks keyed by vaccination id, plus a
 * "vaccinationSchedule" field naming the schedule in use. One-shot reads map query results to
 * models and report through a DataLoadCallback or DataItemCallback. Observe methods attach
 * snapshot listeners that fire again on later confirmed changes. Writes are fire-and-forget, with
 * no completion reported to callers.
 */
package com.renlavan.batchmanager.data.firestore

import android.text.TextUtils
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.VaccinationDataSource
import com.renlavan.batchmanager.data.VaccinationScheduleDataSource
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import java.util.UUID

/**
 * Both interfaces go through the two collection references below, so every method reads and writes
 * the same Firestore layout.
 */
class VaccinationFireStore : VaccinationDataSource, VaccinationScheduleDataSource {


    /**
     * Root of batch documents; each batch's checks sit in its "vaccination" subcollection
     * (singular), apart from a schedule's "vaccinations".
     */
    private val batchDb : CollectionReference = FirebaseFirestore.getInstance().collection("batches")
    /**
     * Schedule documents, listed by matching their farmId field rather than by a parent path.
     */
    private val scheduleDb : CollectionReference = FirebaseFirestore.getInstance().collection("vaccination_schedules")


    override fun listVaccinations(
        scheduleId: String,
        callback: BaseDataSource.DataLoadCallback<Vaccination>
    ) {
        // An empty id goes straight to onEmptyData without any Firestore call, because an empty id
        // cannot address a schedule document.
        if(TextUtils.isEmpty(scheduleId)){
            callback.onEmptyData()
        }else{
            scheduleDb.document(scheduleId).collection("vaccinations").
                    get().addOnCompleteListener {
                        // A failed task is reported as empty, so callers cannot tell a read error
                        // from a schedule with no vaccinations.
                        if(it.isSuccessful){
                            val list = arrayListOf<Vaccination>()
                            for(doc in it.result!!){
                                val vaccination = doc.toObject(Vaccination::class.java)
                                list.add(vaccination)
                            }

                            // An empty result goes to onEmptyData, so onDataLoaded receives at
                            // least one item on this path.
                            if(list.size>0){
                                callback.onDataLoaded(list)
                            }else {
                                callback.onEmptyData()
                            }
                        }else {
                            callback.onEmptyData()
                        }
                    }
        }

    }


    override fun refreshData() {

    }

    override fun notifyDataChanged() {

    }

    override fun clearCache() {

    }

    override fun getCheckList(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<VaccinationCheck>
    ) {

        // Unlike the schedule reads, there is no blank-id guard here, so batchId must be non-empty.
        batchDb.document(batchId).collection("vaccination").get().addOnCompleteListener {
            // Same success and empty handling as listVaccinations: a failure or zero checks both
            // end in onEmptyData.
            if(it.isSuccessful){
                val list = arrayListOf<VaccinationCheck>()
                for(doc in it.result!!){
                    val checkList = doc.toObject(VaccinationCheck::class.java)
                    list.add(checkList)
                }

                if(list.size>0){
                    callback.onDataLoaded(list)
                }else {
                    callback.onEmptyData()
                }
            }else {
                callback.onEmptyData()
            }
        }

    }

    override fun getVaccination(
        scheduleId: String,
        vaccinationId: String,
        callback: BaseDataSource.DataItemCallback<Vaccination>
    ) {
        if(TextUtils.isEmpty(scheduleId)){
            callback.onDataItemNotAvailable()
        }else{
            scheduleDb.document(scheduleId).collection("vaccinations").
                        document(vaccinationId).get().addOnCompleteListener {
                            if(it.isSuccessful){
                                // Firestore's toObject gives null for a document that does not
                                // exist, which then reaches onDataItemNotAvailable.
                                val item = it.result!!.toObject(Vaccination::class.java)
                                if(item!=null) callback.onDataItemLoaded(item) else callback.onDataItemNotAvailable()
                            }else{
                                callback.onDataItemNotAvailable()
                            }
                    }
        }
    }

    override fun createVaccination(vaccination: Vaccination) {
        // set replaces the whole document at vaccination.id under the schedule named by
        // vaccination.scheduleId, so both ids must be non-empty to form the path.
        scheduleDb.document(vaccination.scheduleId).collection("vaccinations").
                document(vaccination.id).set(vaccination)
    }

    override fun updateVaccination(vaccination: Vaccination) {
        // Skips the write when the id is null or empty; otherwise it is the same full overwrite as
        // createVaccination.
        if(vaccination.id!=null && vaccination.id.length>0){
            scheduleDb.document(vaccination.scheduleId).
                    collection("vaccinations").document(vaccination.id).set(vaccination)
        }
    }

    override fun refreshVaccinations() {

    }

    override fun deleteAllVaccinations() {

    }

    override fun deleteVaccinations(schedule: String, id: String) {
        scheduleDb.document(schedule).collection("vaccinations").
                document(id).delete()
    }

    override fun addToComplete(batchId: String, vaccination: Vaccination) {
        // A new check starts with vaccinated = 0, refTime = 0 and refColor "normal". The random
        // UUID fills only the id field, since the document key is the vaccination id. Adding the
        // same vaccination twice therefore overwrites one check instead of creating two.
        val check = VaccinationCheck(
                id = UUID.randomUUID().toString(),
                refColor = "normal",
                batchId = batchId,
                scheduleId = vaccination.scheduleId,
                vaccinationId = vaccination.id,
                vaccinated = 0,
                refTime = 0

        )

        batchDb.document(batchId).collection("vaccination").
                    document(vaccination.id).set(check)
    }

    override fun removeFromComplete(batchId: String, vaccination: Vaccination) {
        // Deletes by vaccination id, the same key addToComplete and addCheckItem write under.
        batchDb.document(batchId).collection("vaccination").
                document(vaccination.id).delete()
    }

    override fun addCheckItem(check: VaccinationCheck) {
        // Keyed by check.vaccinationId, so this replaces any check for that vaccination in the
        // batch, including one made by addToComplete.
        batchDb.document(check.batchId).collection("vaccination").
                document(check.vaccinationId).set(check)
    }

    override fun useSchedule(batchId: String, schedule: VaccinationSchedule) {
        // update changes only this field and, by Firestore rules, fails if the batch document does
        // not exist yet.
        batchDb.document(batchId).update("vaccinationSchedule",schedule.id)
    }

    override fun observeVaccination(
        callback: BaseDataSource.DataLoadCallback<Vaccination>,
        scheduleId: String
    ) {
        if(TextUtils.isEmpty(scheduleId)){
            callback.onEmptyData()
        }else{
            scheduleDb.document(scheduleId).collection("vaccinations").
                    addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                        if(snapshot!=null && !snapshot.metadata.hasPendingWrites()){
                            val list = arrayListOf<Vaccination>()
                            for(doc in snapshot){
                                val item = doc.toObject(Vaccination::class.java)
                                list.add(item)
                            }

                            callback.onDataLoaded(list)
                        }
                    }
        }
    }

    override fun observeCheckList(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<VaccinationCheck>
    ) {
        batchDb.document(batchId).collection("vaccination")
            .addSnapshotListener{snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if(snapshot!=null && !snapshot.metadata.hasPendingWrites()){
                    val list = arrayListOf<VaccinationCheck>()
                    for(doc in snapshot){
                        val item = doc.toObject(VaccinationCheck::class.java)
                        list.add(item)
                    }

                    callback.onDataLoaded(list)
                }

            }
    }

    override fun observeSchedule(
        callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>,
        userId: String
    ) {
        // The farm id is read from PreferenceUtils when the listener is attached. It must be set
        // before this call, and changing it later does not change this query.
        scheduleDb.whereEqualTo("farmId", PreferenceUtils.farmId).
                addSnapshotListener{snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                    if(snapshot!=null && !snapshot.metadata.hasPendingWrites()){
                        val list = arrayListOf<VaccinationSchedule>()
                        for(doc in snapshot){
                            val item = doc.toObject(VaccinationSchedule::class.java)
                            list.add(item)
                        }

                        callback.onDataLoaded(list)
                    }

                }
    }

    override fun removeSchedule(batchId: String, scheduleId: String) {
        // Clears the field by writing an empty string. If that value is later passed to
        // getSchedule, the empty-id check there reports onDataItemNotAvailable.
        batchDb.document(batchId).update("vaccinationSchedule","")
    }

    override fun getAllSchedules(
        batchId: String,
        callback: BaseDataSource.DataLoadCallback<VaccinationSchedule>
    ) {
        // Same farm filter as observeSchedule, read once per call; a failure or zero matches both
        // go to onEmptyData.
        scheduleDb.whereEqualTo("farmId", PreferenceUtils.farmId).
                get().addOnCompleteListener {
                    if(it.isSuccessful){
                        val list = arrayListOf<VaccinationSchedule>()
                        for(doc in it.result!!){
                            var schedule = doc.toObject(VaccinationSchedule::class.java)
                            list.add(schedule)
                        }

                        if(list.size>0){
                            callback.onDataLoaded(list)
                        }else {
                            callback.onEmptyData()
                        }
                    }else {
                        callback.onEmptyData()
                    }
                }
    }

    override fun getSchedule(
        id: String,
        batchId: String,
        callback: BaseDataSource.DataItemCallback<VaccinationSchedule>
    ) {
        if(TextUtils.isEmpty(id)){
            callback.onDataItemNotAvailable()
        }else{
            scheduleDb.document(id).get().addOnCompleteListener {
                if(it.isSuccessful){
                    // The safe call on result and the null check mean a missing schedule document
                    // reports onDataItemNotAvailable.
                    val item = it.result?.toObject(VaccinationSchedule::class.java)
                    if(item!=null){
                        callback.onDataItemLoaded(item)
                    }else {
                        callback.onDataItemNotAvailable()
                    }
                }else{
                    callback.onDataItemNotAvailable()
                }
            }
        }

    }

    override fun saveSchedule(data: VaccinationSchedule) {
        // A full overwrite keyed by data.id, the same as updateSchedule, so the two behave alike.
        scheduleDb.document(data.id).set(data)
    }

    override fun updateSchedule(data: VaccinationSchedule) {
        scheduleDb.document(data.id).set(data)
    }

    override fun deleteAllSchedules(batchId: String) {

    }

    override fun deleteSchedule(id: String, batchId: String) {
        // Firestore does not remove subcollections along with their parent, so each vaccination
        // document is queried and deleted on its own. These deletes run after the query completes,
        // while the parent delete below is issued at once without waiting for them.
        scheduleDb.document(id).collection("vaccinations").
                get().addOnCompleteListener { if (it.isSuccessful) for (document in it.result!!) document.reference.delete() }
        scheduleDb.document(id).delete()
    }

    override fun deleteAllChecks(batchId: String) {

    }


}

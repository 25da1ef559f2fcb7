/*
 * Reads and writes farm records in the Firestore "farms" collection, with each farm's employees in
 * a "workers" subcollection and its activity entries in a "logs" subcollection under the farm
 * document. Writes that take a FarmCallback (currency, create, update, add or remove employee) end
 * by calling getFarm, so the callback receives the farm as read back from the server rather than
 * the object passed in. Delete instead echoes the farm it was given. One-shot reads use
 * Source.SERVER, so they fail when the server cannot be reached instead of reading the local
 * cache. observeFarms attaches two live listeners: one saves the farm whose id is stored in
 * PreferenceUtils, and one pushes the user's farm list to the callback.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.models.Employee
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

class FarmFireStore : FarmDataSource {
    /**
     * Every farm document is keyed by the farm's id, and that id is also the parent path for its
     * workers and logs.
     */
    private val db: CollectionReference = FirebaseFirestore.getInstance().collection("farms")

    override fun setCurrency(
        farmId: String,
        currency: String,
        callback: FarmDataSource.FarmCallback
    ) {
        // update changes only the currency field, and Firestore fails the task if the farm
        // document does not exist.
        db.document(farmId).update("currency", currency).addOnCompleteListener {task->
            if(task.isSuccessful)
                getFarm(farmId, callback)
            else
                callback.onFail("Failed to create farm")
        }
    }

    override fun getFarms(userId: String, callbacks: FarmDataSource.FarmListCallback) {
        // Matches every farm whose userId field equals the given id.
        db.whereEqualTo("userId", userId).get(Source.SERVER).addOnCompleteListener {task ->
            if(task.isSuccessful){
                val farms = mutableListOf<Farm>()
                // On a successful task the result is non-null, so the assertion only guards the
                // success branch.
                for(document in task.result!!){
                    farms.add(document.toObject(Farm::class.java))
                }
                // An empty result goes to onFail, so callers see "no farms" through the same path
                // as a network failure, told apart only by the message.
                if(farms.size > 0)
                    callbacks.onLoad(farms)
                else
                    callbacks.onFail("No farms found!")
            }else
                callbacks.onFail("Failed to fetch farm data")
        }
    }

    override fun getFarm(id: String, callback: FarmDataSource.FarmCallback) {
        db.document(id).get(Source.SERVER).addOnCompleteListener {task->
            // A missing document reads back as null and is reported as a failure.
            val farm = if(task.isSuccessful) task.result!!.toObject(Farm::class.java) else null
            if(farm != null)
                callback.onLoad(farm)
            else
                callback.onFail("Failed to get farm")
        }
    }

    override fun createFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        // set without merge creates the document or replaces all of its fields.
        db.document(farm.id).set(farm).addOnCompleteListener { task->
            if(task.isSuccessful)
                getFarm(farm.id, callBack)
            else
                callBack.onFail("Failed to create farm")
        }
    }

    override fun updateFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        // Same write as createFarm, so any field left unset in farm replaces the stored value
        // rather than keeping it.
        db.document(farm.id).set(farm).addOnCompleteListener { task->
            if(task.isSuccessful)
                getFarm(farm.id,callBack)
            else
                callBack.onFail("Failed to update farm!")
        }
    }

    override fun deleteFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {
        // Firestore leaves the workers and logs subcollections in place when their parent document
        // is deleted.
        db.document(farm.id).delete().addOnCompleteListener {task ->
            if(task.isSuccessful)
                // No document remains to read back, so the given farm is returned as is.
                callBack.onLoad(farm)
            else
                callBack.onFail("Failed to delete farm")
        }
    }

    override fun addEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
        // Writes to farms/{farmId}/workers/{employeeId}, and the callback then gets the parent
        // farm, not the employee.
        db.document(employee.farmId).collection("workers").document(employee.id).set(employee).addOnCompleteListener { task ->
            if(task.isSuccessful)
                getFarm(employee.farmId,callback)
            else
                callback.onFail("Failed to add employee")
        }
    }

    override fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>) {
        db.document(farmId).collection("workers").get(Source.SERVER).addOnCompleteListener { task->
            if(task.isSuccessful){
                val allEmployees = mutableListOf<Employee>()
                for (document in task.result!!){
                    allEmployees.add(document.toObject(Employee::class.java))
                }
                // Unlike getFarms, an empty employee list is reported through onEmptyData rather
                // than as an error.
                if(allEmployees.size > 0) callback.onDataLoaded(allEmployees)
                else
                    callback.onEmptyData()
            }else callback.onError("Failed to get employees")
        }
    }

    override fun removeEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
        db.document(employee.farmId).collection("workers").document(employee.id).delete().addOnCompleteListener {task ->
            if(task.isSuccessful)
                getFarm(employee.farmId,callback)
            else
                callback.onFail("Failed to remove employee!")
        }
    }

    override fun log(log: ActivityLog) {
        // No completion listener is attached, so the caller is never told whether the log was
        // written.
        db.document(log.farmId).collection("logs").document(log.id).set(log)
    }

    override fun observeFarms(
        callback: FarmDataSource.FarmListCallback,
        vararg referenceIds: String
    ) {
        // Runs on every call, so each call adds another listener on the current farm as well as
        // another list listener.
        observeCurrentFarm()
        // referenceIds[0] must be the user id, and an empty vararg throws
        // ArrayIndexOutOfBoundsException.
        db.whereEqualTo("userId", referenceIds[0]).addSnapshotListener(EventListener { value, error ->
            if(value != null){
                // Ignore local snapshots that are not yet written to the server
                if(!value.metadata.hasPendingWrites()){
                    val farms = mutableListOf<Farm>()
                    for (document in value){
                        farms.add(document.toObject(Farm::class.java))
                    }
                    // An empty list is delivered here, unlike the onFail path in getFarms.
                    callback.onLoad(farms)
                }
            }
        })
    }

    private fun observeCurrentFarm() {
        // Skips the listener when no farm id is stored.
        if(PreferenceUtils.getFarmId().isNotEmpty()){
            // Each snapshot of the stored farm overwrites the saved farm, and a deleted document
            // gives null, which leaves the preference unchanged.
            db.document(PreferenceUtils.getFarmId()).addSnapshotListener(EventListener { value, error ->
                if(value != null){
                    val farm = value.toObject(Farm::class.java)
                    if(farm != null){
                        PreferenceUtils.setFarm(farm)
                    }
                }
            })
        }
    }

    override fun refresh() {

    }
}

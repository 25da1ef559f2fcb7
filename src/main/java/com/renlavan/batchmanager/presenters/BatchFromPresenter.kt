/*
 * Backs the add/edit form for a single batch: a null batch id means the form creates a new batch,
 * and any other id means it edits that batch. For an edit with data missing, start() asks the
 * repository for the batch and its user ids. onBatchLoaded caches the fields the form does not
 * show, then fills the view if it is still active. updateBatch rebuilds the batch from the form
 * values plus that cached state, so it relies on onBatchLoaded having run first. Both save paths
 * send the view back to the batch list.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.ui.BatchFromContract

/**
 * Listens to user actions from the UI ([BatchFromContract.View]), retrieves the data and updates the
 * UI as required.
 */

class BatchFromPresenter(private var mBatchId: String?,
                         private val mBatchRepository: BatchRepository,
                         private val mBatchFormView: BatchFromContract.View,
                         private var dataMissing: Boolean) : BatchFromContract.Presenter, BatchDataSource.GetBatchCallback {

    /**
     * Cached from the loaded batch so an update keeps the batch's status, which the form never
     * edits.
     */
    private var mStatus: String? = null

    private var vaccinationSchedule: String? = null

    /**
     * Stays 0 until onBatchLoaded sets it, and is passed into the rebuilt batch on update.
     */
    private var mServerId: Long = 0

    private var mBatch: Batch? = null

    /**
     * User ids of the batch, filled in by loadUsers; it stays empty if that load reports empty
     * data or an error, and is copied onto the updated batch.
     */
    private var users: List<String> = ArrayList()

    private val isNewBatch : Boolean
        get() = mBatchId == null

    init {

        mBatchFormView.setPresenter(this)
    }

    override fun start() {
        // A new batch has nothing to load, and once onBatchLoaded clears dataMissing, later
        // start() calls no longer reload over the form.
        if (!isNewBatch && dataMissing) {
            populateBatch()
            loadUsers()
        }
    }

    override fun saveBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String,
                           age: String ) {

            if (isNewBatch) {
                createBatch(date, name, supplier, quantity, rate, type, age)
            } else {
                updateBatch(date, name, supplier, quantity, rate, type, age)
            }
    }

    override fun isDataMissing(): Boolean {
        return false
    }

    override fun populateBatch() {
        if (isNewBatch) {
            throw RuntimeException("populateBatch() was called but task is new.")
        }
        // The result comes back through onBatchLoaded or onDataNotAvailable on this presenter.
        mBatchRepository.getBatch(mBatchId!!, this)
    }

    override fun onBatchLoaded(batch: Batch) {
        // The view may not be able to handle UI updates anymore
        mBatch = batch
        mServerId = batch.serverId
        mStatus = batch.status
        // The repository's id replaces the one the presenter was built with.
        mBatchId = batch.id
        vaccinationSchedule = batch.vaccinationSchedule

        // The cached fields are set before this check, so a later save can still rebuild the batch
        // even if the view was inactive.
        if (mBatchFormView.isActive) {
            mBatchFormView.setDate(batch.date!!)
            mBatchFormView.setName(batch.name)
            mBatchFormView.setSupplier(batch.supplier!!)
            mBatchFormView.setQuantity(batch.quantity.toString())
            mBatchFormView.setRate(batch.rate.toString())
            mBatchFormView.setType(batch.type)
            mBatchFormView.setAge(batch.age)
        }

        dataMissing = false
    }

    override fun onDataNotAvailable() {
        if (mBatchFormView.isActive) {
            mBatchFormView.showEmptyBatchError()
        }
    }

    private fun createBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String,
                            age: String) {
        // Farm and user ids come from PreferenceUtils at save time, not from the form.
        val farmId = PreferenceUtils.farmId
        val userId = PreferenceUtils.userId

        val newBatch = Batch(date, name, supplier, quantity, rate, type, age,  userId, farmId)
        mBatchRepository.saveBatch(newBatch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(id: String) {
                // The initial expense is only requested once the repository reports the new id,
                // using the quantity and rate typed into the form.
                mBatchFormView.createInitialExpense(id, date, quantity, rate)
            }
        })
        // This runs right after handing the batch to the repository, without waiting for
        // onBatchCreated.
        mBatchFormView.showBatchList() // After saving, go back to the list.
    }

    private fun updateBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String,
                            age: String) {
        if (isNewBatch) {
            throw RuntimeException("updateBatch() was called but task is new.")
        }

        // These !! calls need onBatchLoaded to have run; before that mBatch is null and a
        // NullPointerException is thrown.
        val id = mBatchId!!
        val userId = mBatch!!.userId
        val farmId = mBatch!!.farmId

        // The server id, vaccination schedule, status and owner ids are carried over from the
        // loaded batch, so the update does not lose fields the form lacks.
        val batch = Batch(id, mServerId, date, name, supplier, quantity, rate, type, age, vaccinationSchedule, mStatus, 0, userId, farmId)

        batch.users = users
        batch.closeDate = mBatch!!.closeDate

        mBatchRepository.updateBatch(batch)
        mBatchFormView.showBatchList() // After an edit, go back to the list.
    }


    private fun loadUsers() {
        
        mBatchRepository.getBatchUsers(mBatchId!!, object : BaseDataSource.DataLoadCallback<BatchUser>{
            override fun onDataLoaded(data: List<BatchUser>) {
                // Each BatchUser becomes its userId, in the order delivered, and duplicates are
                // kept.
                val ids = ArrayList<String>()
                for (user in data){
                    ids.add(user.userId)
                }

                users = ids
            }

            override fun onEmptyData() {
                return
            }

            override fun onError(message: String) {
                return
            }

        } )

    }
}

/*
 * Runs one add-or-edit form for feedings of a single batch, where a null mId means a new entry.
 * startEditing and start load an existing feeding through the repository, and onDataItemLoaded
 * fills the view with it. save then writes either a new or an updated Feeding, and stopEditing
 * returns the form to new mode and collapses it.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.repository.FeedingRepository
import com.renlavan.batchmanager.ui.FeedingFormContract

class FeedingFormPresenter(private var mId: String?, private val mBatchId: String,
                           private val mRepository: FeedingRepository,
                           private val mView: FeedingFormContract.View) : FeedingFormContract.Presenter,
        BaseDataSource.DataItemCallback<Feeding>{

    private var mDate: String? =  null
    /**
     * Server id of the most recently loaded feeding, which updateFeeds reuses; it stays 0 until
     * onDataItemLoaded has run.
     */
    private var mServerId: Long = 0

    override fun isNew(): Boolean {
        return mId == null
    }

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        if (!isNew()) {
            populate()
        } else {
            if (mView.isActive) {
                mView.clearInputs()
                // No date is known before the first edit; the date input is then left empty.
                mDate?.let { mView.setDate(it) }
            }
        }
    }

    override fun populate() {
        // Only reached through start with a non-null mId; a direct call in new mode makes the !!
        // throw.
        mRepository.getOne(mId!!, mBatchId, this)
    }

    override fun save(date: String, count: Float, comment: String) {
        if (isNew()) {
            createFeeds(date, count, comment)
            stopEditing()
        } else {
            updateFeeds(date, count, comment)
            stopEditing()
        }
    }

    override fun onError(message: String) {

    }

    override fun startEditing(id: String, date: String) {
        mId = id
        // stopEditing does not clear mDate, so a later new form started through start still shows
        // this date.
        mDate = date
        start()
        if(mView.isActive){
            mView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        // The next entry in this form is a new feeding.
        mId = null
        if (mView.isActive) {
            mView.toggleExpansion(false)
        }
    }

    private fun updateFeeds(date: String, count: Float, comment: String) {
        // Unlike createFeeds, this keeps the current mId and the mServerId captured when the item
        // was loaded.
        val feeding = Feeding(mId!!,mBatchId, date, count, comment, mServerId, "normal", 0)
        mRepository.updateData(feeding)
    }

    private fun createFeeds(date: String, count: Float, comment: String) {
        val feeding = Feeding(mBatchId, date, count, comment)
        mRepository.saveData(feeding)
    }

    override fun onDataItemLoaded(data: Feeding) {
        // Stored even when the view is inactive, so a later save can still include it.
        mServerId = data.serverId
        if (mView.isActive) {
            mView.setDate(data.date)
            mView.setCount(data.quantity.toString())
            mView.setComment(data.item)
        }
    }

    override fun onDataItemNotAvailable() {
    }
}

/*
 * Runs a form that either creates a new egg record or edits an existing one, depending on whether
 * mId is null. Editing sets mId and calls start, which asks the repository for that record with
 * this presenter as the callback. onDataItemLoaded then keeps the server id and count for a later
 * update and fills the view. Saving creates or updates through EggsRepository, then clears the
 * form or collapses it.
 */
package com.renlavan.batchmanager.presenters

import android.util.Log

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.repository.EggsRepository
import com.renlavan.batchmanager.ui.EggsFormContract

class EggsFormPresenter(private var mId: String?,
                        private val mBatchId: String,
                        private var mCount: Int,
                        private val mEggsRepository: EggsRepository,
                        private val mEggsFormView: EggsFormContract.View?) : EggsFormContract.Presenter, BaseDataSource.DataItemCallback<Eggs> {

    /**
     * Stays zero until onDataItemLoaded runs, and update sends whatever value it holds at that
     * point.
     */
    private var mServerId: Long = 0

    /**
     * The batch count given to the constructor. Loading a record replaces mCount, but new records
     * keep taking this one.
     */
    private val mBatchCount: Int = mCount

    init {
        mEggsFormView!!.setPresenter(this)
    }

    override fun isNew(): Boolean {
        return mId == null
    }

    /**
     * A new record clears the inputs so another entry can follow, while an edit collapses the form
     * instead.
     */
    override fun save(date: String, treys: Int, eggs: Int, damage: Int) {
        if (isNew()) {
            create(date, treys, eggs, damage)
            mEggsFormView!!.clearInputs()
        } else {
            update(date, treys, eggs, damage)
            mEggsFormView!!.toggleExpansion(false)
        }
    }

    private fun create(date: String, treys: Int, eggs: Int, damage: Int) {
        val newEgg = Eggs(mBatchId, date, treys, eggs, damage, mBatchCount)
        mEggsRepository.saveData(newEgg)
    }

    private fun update(date: String, treys: Int, eggs: Int, damage: Int) {
        // Uses mCount, the count from the loaded record, unlike create, which uses mBatchCount.
        val newEgg =Eggs(mId, mBatchId, date, treys, eggs, damage, mCount, mServerId, "normal", 0)
        mEggsRepository.updateData(newEgg)
    }

    override fun populate() {
        // Needs a non-null mId, which start guarantees by calling this only when isNew is false.
        mEggsRepository.getOne(mId!!, mBatchId, this)
    }

    /**
     * A null id makes the form new again, so start clears the inputs, but the form still expands.
     */
    override fun startEditing(id: String?) {
        mId = id
        start()
        if (mEggsFormView!!.isActive) {
            mEggsFormView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        if (mEggsFormView!!.isActive) {
            mEggsFormView.toggleExpansion(false)
        }
    }

    override fun start() {
        if (!isNew()) {
            populate()
        } else {
            mEggsFormView?.clearInputs()
        }
    }

    override fun onDataItemLoaded(data: Eggs) {
        mServerId = data.serverId
        mCount = data.count

        Log.d("Eggs form", "onDataItemLoaded: $mCount")

        if (mEggsFormView!!.isActive) {
            mEggsFormView.showDate(data.date)
            mEggsFormView.showTreys(data.treys.toString())
            // The eggs field shows remainderEggs rather than a total count.
            mEggsFormView.showEggs(data.remainderEggs.toString())
            mEggsFormView.showDamage(data.damage.toString())
        }
    }

    override fun onDataItemNotAvailable() {

    }

    override fun onError(message: String) {

    }
}

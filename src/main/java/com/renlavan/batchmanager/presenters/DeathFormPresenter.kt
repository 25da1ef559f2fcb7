/*
 * Drives an inline form for recording deaths in one batch, which expands for editing and collapses
 * after saving. A null mId means a new entry. startEditing sets the id and calls start, which
 * either loads the existing death from the repository, answered through onDataItemLoaded, or
 * clears the inputs. save creates or updates the entry and then collapses the form.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.repository.DeathRepository
import com.renlavan.batchmanager.ui.DeathFormContract

class DeathFormPresenter(private var mId: String?,
                         private val mBatchId: String, private val mRepository: DeathRepository,
                         private val mView: DeathFormContract.View) : DeathFormContract.Presenter, BaseDataSource.DataItemCallback<Death> {

    /**
     * This is 0 until onDataItemLoaded runs, and the update sends whatever value was last cached.
     */
    private var mServerId : Long = 0

    init {
        mView.setPresenter(this)
    }

    override fun isNew(): Boolean {
        return mId == null
    }

    override fun populate() {
        // mId!! holds because start() only calls this when the entry is not new.
        mRepository.getOne(mId!!, mBatchId, this)
    }

    override fun save(date: String, count: Int, comment: String) {

            if (isNew()) {
                createDeath(date, count, comment)
                stopEditing()
            } else {
                updateDeath(date, count, comment)
                stopEditing()
            }


    }

    /**
     * Passing a null id switches the form to new-entry mode, so start() clears the inputs instead
     * of loading.
     */
    override fun startEditing(id: String?, date: String) {
        mId = id
        start()
        if (mView.isActive){
            mView.setDate(date)
            mView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        if (mView.isActive)
            mView.toggleExpansion(false)
    }


    override fun start() {
        if (!isNew()){
            populate()
        }else{
            if (mView.isActive)
            mView.clearInputs()
        }
    }

    private fun updateDeath(date: String, count: Int, comment: String) {

        // Reusing the existing id and the cached server id lets the repository update the same
        // record.
        val death = Death(mId!!, mBatchId, date, count, comment, mServerId, "normal", 0)

        mRepository.updateData(death)

    }

    private fun createDeath(date: String, count: Int, comment: String) {

        // A new entry uses the short constructor, with only batch id, date, count and comment
        // given.
        val death = Death(mBatchId, date, count, comment)

        mRepository.saveData(death)

    }

    override fun onDataItemLoaded(data: Death) {

        // The server id is cached before the view check, so an update keeps it even if the view
        // was inactive.
        mServerId = data.serverId

        if (mView.isActive){
            mView.setDate(data.date)
            mView.setCount(data.count.toString())
            mView.setComment(data.comment)
        }

    }

    override fun onDataItemNotAvailable() {

    }

    override fun onError(message: String) {

    }
}

/*
 * Presents one batch's details. start fetches the batch by id, and the repository answers through
 * onBatchLoaded or onDataNotAvailable. A loaded batch is cached in mBatch and formatted onto the
 * view, and then the signed-in user's permissions are applied. The user whose id matches the
 * batch's userId gets Admin, and anyone else gets the role from their BatchUser record.
 * closeBatch, addUser and getUser read mBatch with !!, so a batch must have loaded first.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.ui.BatchDetailsContract
import com.renlavan.batchmanager.utils.Currency
import com.renlavan.batchmanager.utils.DateUtils

class BatchDetailsPresenter(

        private var mBatchId: String?,
        private val mRepo: BatchRepository,
        private val mView: BatchDetailsContract.View) : BatchDetailsContract.Presenter, BatchDataSource.GetBatchCallback {

    private var mBatch: Batch? = null
    private var mUser: BatchUser? = null

    init {
        mView.setPresenter(this)
    }

    override fun closeBatch(archive: Boolean, users: List<String>) {

        // Archiving sets status "closed" and stamps today's date; otherwise the status is "normal"
        // and the close date is cleared. The given member ids replace the batch's user list before
        // the whole batch is written back.
        mBatch!!.status = if (archive) "closed" else "normal"
        mBatch!!.users = users
        mBatch!!.closeDate = if (archive) DateUtils.today() else null

        mRepo.updateBatch(mBatch!!)
    }

    override fun deleteBatch(id: String) {
        mRepo.deleteBatch(id)
    }

    override fun start() {
        // This uses the id given at construction, whereas the overload below replaces the stored
        // id before fetching.
        mRepo.getBatch(mBatchId!!, this)
    }

    private fun getUser() {

        // A matching creator gets Admin without any lookup. Anyone else needs a membership record,
        // and if none is found or the lookup fails, no permissions are applied.
        if (mBatch!!.userId == PreferenceUtils.userId) {
            if (mView.isActive())
                mView.applyPermissions("Admin")
        } else {
            mRepo.getBatchUser(mBatchId!!, PreferenceUtils.userId, object : BaseDataSource.DataItemCallback<BatchUser> {
                override fun onDataItemLoaded(data: BatchUser) {
                    mUser = data

                    if (mView.isActive()) {
                        mView.applyPermissions(mUser!!.role)
                    }
                }

                override fun onDataItemNotAvailable() {

                }

                override fun onError(message: String) {

                }
            })
        }
    }

    override fun start(batchId: String) {
        mBatchId = batchId
        mRepo.getBatch(batchId, this)
    }

    private fun presentBatch(batch: Batch) {
        mBatch = batch

        if (mView.isActive()) {
            mView.showDetails(batch)
            mView.showName(batch.name)
            // batch.date and supplier must be non-null here, because the !! calls throw otherwise.
            mView.showAge(DateUtils.toAge(batch.date!!))
            mView.showDate(DateUtils.parseDateToddMMyyyy(batch.date!!))
            mView.showQuantity(Currency.format(batch.quantity.toFloat()))
            mView.showRate(PreferenceUtils.currency + " " + Currency.format(batch.rate.toFloat()))
            mView.showSupplier(batch.supplier!!)
            mView.showBreed(batch.type)
        }
    }

    override fun addUser() {
        mView.showAddUser(mBatchId!!, mBatch!!.name)
    }

    override fun onBatchLoaded(batch: Batch) {
        // mBatch is set before getUser runs, since getUser dereferences it.
        mBatch = batch
        presentBatch(batch)
        getUser()
    }

    override fun onDataNotAvailable() {
        showNotFound()
    }

    private fun showNotFound() {
        if (mView.isActive())
            mView.showNotFound()
    }
}

/*
 * Presents the egg records of one batch and keeps that list current. Records are fetched from the
 * repository, sorted newest first, and shown with a total that adds damaged eggs to the counted
 * ones. The repository's change notifications come back through onDataUpdated, which reloads the
 * list without showing the loading indicator. A separate lookup sets the view's permissions: the
 * batch owner gets "Admin", and any other user gets the role stored on their batch membership. The
 * constructor must run before start, because it wires the presenter to both the repository and the
 * view.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.EggsDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.EggsRepository
import com.renlavan.batchmanager.ui.EggsListContract
import com.renlavan.batchmanager.utils.Currency

import java.util.Collections

class EggsListPresenter(private val mBatchId: String,
                        private val mEggsRepository: EggsRepository,
                        internal val mBatchRepo: BatchRepository,
                        internal val mEggsListView: EggsListContract.View) : EggsListContract.Presenter, EggsDataSource.DataUpdatedListener {

    /**
     * Registering here is what routes repository changes to onDataUpdated.
     */
    init {
        mEggsRepository.setDataChangedListener(this)
        mEggsListView.setPresenter(this)
    }

    override fun start() {
        loadEggs(false)
        getUser(mBatchId)
    }

    override fun loadEggs(forceUpdate: Boolean) {
        loadEggs(forceUpdate, true)
    }

    /**
     * This only asks the view to confirm the deletion, passing DELETE_DELAY_TIME. Nothing is
     * removed from the repository until the view calls delete.
     */
    override fun deleteEggs(eggs: Eggs) {
        mEggsListView.showConfirmDelete(eggs, DELETE_DELAY_TIME)
    }

    override fun delete(eggs: Eggs) {
        mEggsRepository.deleteDataItem(eggs, mBatchId)
    }

    override fun edit(eggs: Eggs) {
        mEggsListView.showEdit(eggs.id)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    /**
     * When forceUpdate is set, refreshData runs before getAll so the read happens after the
     * refresh. The load callbacks return early once the view is inactive. onError is the
     * exception: it always clears the indicator.
     */
    private fun loadEggs(forceUpdate: Boolean, showUILoadIndicator: Boolean) {
        if (showUILoadIndicator) {
            mEggsListView.setLoadingIndicator(true)
        }
        if (forceUpdate) {
            mEggsRepository.refreshData()
        }
        mEggsRepository.getAll(mBatchId, object: BaseDataSource.DataLoadCallback<Eggs> {
            override fun onDataLoaded(data: List<Eggs>) {
                if (!mEggsListView.isActive) {
                    return
                }
                mEggsListView.setLoadingIndicator(false)
                presentEggs(data)
            }

            override fun onEmptyData() {
                if (!mEggsListView.isActive) {
                    return
                }
                mEggsListView.setLoadingIndicator(false)
                mEggsListView.showNoEggs()
            }

            override fun onError(message: String) {
                mEggsListView.setLoadingIndicator(false)
            }

        })
    }

    private fun presentEggs(eggs: List<Eggs>) {
        // The list is sorted in place by date, with the comparison reversed (eggs2 against eggs1),
        // so the newest record comes first.
        Collections.sort(eggs, Comparator { eggs1, eggs2 -> eggs2.date.compareTo(eggs1.date) })
        if (!eggs.isEmpty()) {
            mEggsListView.showEggs(eggs)
            // The total is fetched only when there is at least one record. It is summed as total
            // plus damage, so total 120 with damage 5 passes 125.0 to Currency.format.
            mEggsRepository.getTotalEggs(mBatchId, object: EggsDataSource.OnEggsTotal {
                override fun onTotal(total: EggCount) {
                    val allEggs = total.total + total.damage
                    mEggsListView.showTotalEggs(Currency.format(allEggs.toFloat()))
                }
            });
        } else {
            mEggsListView.showNoEggs()
        }
    }

    override fun onDataUpdated() {
        loadEggs(false, false)
    }

    private fun getUser(batchId: String) {
        mBatchRepo.getBatch(batchId, object: BatchDataSource.GetBatchCallback{
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner skips the membership lookup. For other users, no permissions are
                // applied if their membership is missing or fails to load.
                if (batch.userId == PreferenceUtils.userId) {
                    mEggsListView.applyPermissions("Admin")
                } else {
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.userId,
                            object: BaseDataSource.DataItemCallback<BatchUser>{
                        override fun onDataItemLoaded(data: BatchUser) {
                            if (mEggsListView.isActive) {
                                mEggsListView.applyPermissions(data.role)
                            }
                        }

                        override fun onDataItemNotAvailable() {

                        }

                        override fun onError(message: String) {

                        }
                    })
                }
            }

            override fun onDataNotAvailable() {

            }

        })
    }

    companion object {
        /**
         * This value is handed to showConfirmDelete as its delay argument.
         */
        private val DELETE_DELAY_TIME = 4000
    }

}

/*
 * Declares the view and presenter sides of the batch list. The view can take a flat list or
 * batches grouped under string keys. The presenter loads batches, and loads more of them with the
 * view's showLoadingMore, for the farm chosen by setFarm. Results from screens the list opened
 * come back through result.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.BaseView
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The batches of a farm (or its closed ones), in sections by status.
 */
interface BatchListContract {

    interface View : BaseView<Presenter> {

        fun setLoadingIndicator(active: Boolean)

        fun showBatches(batches: List<Batch>)

        /**
         * Groups batches under string keys, one list for each key.
         */
        fun showBatches(batches: Map<String, List<Batch>>)

        fun showNoBatches()

        /**
         * Takes a plain count to show as a badge.
         */
        fun showCountBadge(count: Int)

        fun showAddBatch()

        fun showBatchDetailsUi(batchId: String)

        fun showLoadingBatchError(message: String)

        fun showBatchDeletedMessage()

        fun showSuccessfullySavedMessage()

        fun showFirstLaunch()

        fun showLoadingMore(isLoadingMore: Boolean)
    }

    interface Presenter : BasePresenter {

        /**
         * Receives the request and result codes of a screen this list started.
         */
        fun result(requestCode: Int, resultCode: Int)

        /**
         * forceUpdate asks for fresh data rather than whatever is already held.
         */
        fun loadBatches(forceUpdate: Boolean)

        fun addNewBatch()

        fun openBatchDetails(requestedBatch: Batch)

        fun refreshBatches()

        /**
         * Takes the farm id whose batches the list should show.
         */
        fun setFarm(farmId: String)

        fun loadMoreBatches()
    }
}

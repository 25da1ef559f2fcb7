/*
 * Declares the view and presenter sides of a batch's feeding records. The view shows them either
 * as a flat list or grouped under Int keys, with a delete confirmation that carries a duration in
 * milliseconds. Results from a form this list started come back to the presenter through result.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * A batch's feedings, by age in days.
 */
interface FeedingListContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun showFeedsProgress(active: Boolean)

        fun showFeeds(feeding: List<Feeding>)

        /**
         * Groups feedings under Int keys, one list for each key.
         */
        fun showSectionedFeeds(feeds: Map<Int, List<Feeding>>)

        fun showNoFeeds()

        fun showMortalityRate(rate: String)

        /**
         * mills is an Int duration for the confirmation.
         */
        fun showConfirmDelete(feeding: Feeding, mills: Int)

        fun showEdit(id: String)

        fun goToWeek()

        fun applyPermissions(role: String)
    }

    interface Presenter : BasePresenter {

        fun result(requestCode: Int, resultCode: Int)

        fun loadFeeds(forceUpdate: Boolean)

        fun deleteFeeds(feeding: Feeding)

        fun delete(feeding: Feeding)

        fun edit(feeding: Feeding)

        /**
         * Takes no arguments, like the view's goToWeek.
         */
        fun gotToWeek()
    }
}

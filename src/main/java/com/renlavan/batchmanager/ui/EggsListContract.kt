/*
 * Declares the view and presenter sides of a batch's egg records and the listeners around them.
 * The view shows a flat list, a total as a string and a delete confirmation with a duration in
 * milliseconds. Row taps arrive through EggsItemInteractionListener, and the list reaches its host
 * through ListInteractionListener. Edits open the form by record id.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.Eggs
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * A batch's egg records, newest first.
 */
interface EggsListContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun setLoadingIndicator(active: Boolean)

        fun showEggs(eggs: List<Eggs>)

        fun showNoEggs()

        /**
         * mills is an Int duration for the confirmation.
         */
        fun showConfirmDelete(eggs: Eggs, mills: Int)

        fun showEdit(id: String)

        /**
         * The total arrives already formatted as a string.
         */
        fun showTotalEggs(total: String)

        fun applyPermissions(role: String)

        fun showSuccessfullySavedMessage()

        /**
         * Taps on the rows of the list.
         */
        interface EggsItemInteractionListener {

            // position is the row's index in the list, passed with the record.
            fun onDelete(eggs: Eggs, position: Int)

            fun onEdit(eggs: Eggs)
        }

        /**
         * What the list asks of its host screen.
         */
        interface ListInteractionListener {

            /**
             * Only an id is passed, unlike the death list, which also passes a date.
             */
            fun showForm(id: String)

            fun showTotal(total: String)

            fun showEmpty(visible: Boolean)

            fun showProgress(isLoading: Boolean)

            fun applyPermissions(role: String)
        }
    }

    interface Presenter : BasePresenter {

        /**
         * forceUpdate asks for fresh data rather than whatever is already held.
         */
        fun loadEggs(forceUpdate: Boolean)

        fun deleteEggs(eggs: Eggs)

        fun delete(eggs: Eggs)

        fun edit(eggs: Eggs)

        fun result(requestCode: Int, resultCode: Int)
    }
}

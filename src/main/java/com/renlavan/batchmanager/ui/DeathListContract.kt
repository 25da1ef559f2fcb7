/*
 * Declares the view and presenter sides of a batch's death records and the listeners around them.
 * The view shows deaths either as a flat list or grouped under Int keys, and toggleAdapter exists
 * on both sides to switch between them. Row taps come in through OnDeathItemInteraction, and the
 * list reaches its host screen through ListInteractionListener. Deletes go through a confirmation
 * that carries a duration in milliseconds.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * A batch's deaths, by day and week.
 */
interface DeathListContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun showProgress(active: Boolean)

        fun showDeaths(deaths: List<Death>)

        /**
         * Groups deaths under Int keys, one list for each key.
         */
        fun showSectionedDeaths(deaths: Map<Int, List<Death>>)

        fun showLoadingDeathError(message: String)

        fun showNoDeath()

        fun showWeek(week: Int)

        /**
         * mills is an Int duration for the confirmation.
         */
        fun showConfirmDelete(death: Death, mills: Int)

        fun showMortalityRate(count: String)

        /**
         * Gets both the record id and its date, unlike a plain id-only edit.
         */
        fun showEdit(id: String, date: String)

        fun applyPermissions(role: String)

        fun toggleAdapter()

        fun showDeleteUndoItem(death: Death)

        fun showSuccessfullySavedMessage()

        /**
         * Taps on the rows of the list.
         */
        interface OnDeathItemInteraction {

            fun onAdd(date: String)

            fun onEdit(death: Death)

            fun onDelete(death: Death)
        }

        /**
         * What the list asks of its host screen.
         */
        interface ListInteractionListener {

            fun showProgress(isLoading: Boolean)

            fun showEmpty(isVisible: Boolean)

            fun showTotal(total: String)

            /**
             * Takes an id and a date, matching the view's showEdit.
             */
            fun showForm(id: String, date: String)

            fun add(date: String)

            fun applyPermissions(role: String)
        }
    }

    interface Presenter : BasePresenter {

        fun goToWeek(week: Int)

        fun refreshDeath()

        fun deleteDeath(death: Death)

        fun delete(death: Death)

        fun edit(death: Death)

        /**
         * type is an Int that selects the layout.
         */
        fun toggleAdapter(type: Int)

        /**
         * Returns a non-null String.
         */
        fun getBatchId(): String

        /**
         * The two flags are separate, so a forced reload can run without the progress indicator.
         */
        fun loadDeath(forceUpdate: Boolean, showProgress: Boolean)

        /**
         * Takes the request and result codes of a form this list started.
         */
        fun result(requestCode: Int, resultCode: Int)
    }
}

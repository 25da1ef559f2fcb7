package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The form that records the deaths of a day or edits such a record.
 */
interface DeathFormContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun setDate(date: String)

        fun setCount(count: String)

        fun setComment(comment: String)

        fun showCountError(error: String)

        fun showCommentError(error: String)

        fun showDateError(error: String)

        fun toggleExpansion(expand: Boolean)

        fun clearInputs()

        fun setLoadingError()

        /**
         * The host hears when the form opens and closes.
         */
        interface FormInteractionListener {

            fun onStartEditing()

            fun onDoneEditing()
        }
    }

    interface Presenter : BasePresenter {

        fun isNew(): Boolean

        fun populate()

        fun save(date: String, count: Int, comment: String)

        /**
         * A null id opens the form for a new record.
         */
        fun startEditing(id: String?, date: String)

        fun stopEditing()
    }
}

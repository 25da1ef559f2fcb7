/*
 * Declares the view and presenter sides of the feeding form. The view's fields are strings, while
 * save takes the count as a Float. startEditing takes both an id and a date, and stopEditing
 * closes the form.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The form that records a feeding or edits one.
 */
interface FeedingFormContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun clearInputs()

        fun setDate(date: String)

        fun setCount(count: String)

        fun setComment(comment: String)

        fun toggleExpansion(expand: Boolean)
    }

    interface Presenter : BasePresenter {

        fun isNew(): Boolean

        fun populate()

        /**
         * count is a Float, so fractional amounts are accepted.
         */
        fun save(date: String, count: Float, comment: String)

        fun startEditing(id: String, date: String)

        fun stopEditing()
    }
}

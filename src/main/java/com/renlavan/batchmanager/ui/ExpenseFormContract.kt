/*
 * Declares the view and presenter sides of the expense form. The presenter fills the view's fields
 * as strings, and the view's category choices come in as ExpenseCategory objects. save takes the
 * amount as a Float together with the batch id.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The form that records an expense of a batch or edits one.
 */
interface ExpenseFormContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun clearInputs()

        fun toggleExpansion(expand: Boolean)

        fun setDate(date: String)

        fun setDescription(description: String)

        fun setAmount(amount: String)

        fun setCategory(category: String)

        fun setCategories(categories: List<ExpenseCategory>)
    }

    interface Presenter : BasePresenter {

        /**
         * A property here, while the other forms in this package declare isNew() as a function.
         */
        val isNew: Boolean

        /**
         * batchId is passed on every save.
         */
        fun save(date: String, category: String, description: String, amount: Float, batchId: String)

        fun populate()

        /**
         * The id is non-null here, so there is no null-id path for new records.
         */
        fun startEditing(id: String)

        fun stopEditing()
    }
}

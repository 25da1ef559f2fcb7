/*
 * Declares the view and presenter sides of the form that creates or edits a batch. The presenter
 * fills the view's fields as strings through populateBatch. saveBatch takes typed values instead:
 * quantity as Int and rate as Double.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The form that creates a batch or edits one.
 */
interface BatchFromContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun setDate(date: String)

        fun setName(name: String)

        fun setSupplier(supplier: String)

        fun setQuantity(quantity: String)

        fun setRate(rate: String)

        fun setType(type: String)

        fun setAge(age: String)

        /**
         * Shown for a batch that cannot be saved for lack of data.
         */
        fun showEmptyBatchError()

        fun showBatchList()

        /**
         * Takes the batch id along with the same date, quantity and rate types that saveBatch
         * receives.
         */
        fun createInitialExpense(batchId: String, date: String, quantity: Int, rate: Double)
    }

    interface Presenter : BasePresenter {

        fun saveBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String,
                      age: String)

        /**
         * Tells the form whether data is still missing.
         */
        fun isDataMissing(): Boolean

        fun populateBatch()
    }
}

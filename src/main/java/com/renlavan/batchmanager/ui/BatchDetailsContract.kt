/*
 * Declares the view and presenter sides of one batch's details screen; the view gets its presenter
 * wiring from BaseView. The view can take the whole Batch through showDetails or take each field
 * as a ready-made string. The presenter's start takes the batch id to load, and closing, deleting
 * and adding users go through it.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.fragments.BaseView
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * One batch's details, and closing, re-opening or deleting it.
 */
interface BatchDetailsContract {

    interface View : BaseView<Presenter> {

        fun showDetails(batch: Batch)

        fun showName(name: String)

        fun showAge(age: String)

        fun showDate(date: String)

        fun showQuantity(quantity: String)

        fun showRate(rate: String)

        fun showSupplier(supplier: String)

        fun showBreed(breed: String)

        /**
         * Gets only the batch id, so the edit screen must load the batch itself.
         */
        fun showEditBatch(batchId: String)

        fun showAddUser(batchId: String, name: String)

        fun applyPermissions(role: String)

        fun showLoadingBatch(isLoading: Boolean)

        fun showErrorLoading(message: String)

        fun showNotFound()
    }

    interface Presenter : BasePresenter {

        fun start(batchId: String)

        /**
         * archive chooses between the two ways of closing, and users is a list of user strings
         * passed along with it.
         */
        fun closeBatch(archive: Boolean, users: List<String>)

        fun deleteBatch(id: String)

        /**
         * Takes no arguments, while the view's showAddUser receives both the batch id and its
         * name.
         */
        fun addUser()
    }
}

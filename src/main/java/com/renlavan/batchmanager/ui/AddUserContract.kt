/*
 * Declares the view and presenter sides of the screen that manages the people on one batch. The
 * presenter handles adding, role changes, removal and leaving; the view only shows lists, dialogs
 * and messages. showRoleDialog takes the same four strings as Presenter.addUser, so the dialog's
 * answer fits that call directly. Both sides have applyPermissions(role), so the presenter can
 * pass a role on for the view to act on.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The people on one batch: who is on it, adding them by email or from the employees, their roles,
 * and leaving the batch.
 */
interface AddUserContract {

    interface View {

        /**
         * Declared as a property, so a Kotlin view implements it as val isActive.
         */
        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun showProgress(isLoading: Boolean)

        fun showSuccessMessage(message: String)

        fun showError(message: String)

        /**
         * Elements may be null, so the view must handle null entries.
         */
        fun showBatchUsers(users: List<BatchUser?>)

        fun showNoUsers()

        fun showSourceChooser()

        fun showEmailDialog()

        fun showRoleDialog(user: String, role: String, type: String, extra: String)

        fun applyPermissions(role: String)

        fun hideLeaveButton()

        fun showBatches()
    }

    interface Presenter : BasePresenter {

        /**
         * The general form that takes user, role, type and extra; the two methods below take
         * narrower argument sets.
         */
        fun addUser(user: String, role: String, type: String, extra: String)

        fun addUserByEmail(email: String, role: String)

        fun addUserFromEmployees(employeeId: String, role: String, extra: String)

        fun changeRole(user: BatchUser, role: String)

        fun removeUser(user: BatchUser)

        /**
         * Takes a user id, whereas removeUser takes the whole BatchUser.
         */
        fun leave(userId: String)

        fun chooseSource()

        fun chooseFromEmployees()

        fun addByEmail()

        fun loadBatchUsers(batchId: String)

        fun applyPermissions(role: String)
    }
}

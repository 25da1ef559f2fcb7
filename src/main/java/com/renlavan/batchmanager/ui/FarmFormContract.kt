/*
 * Declares the view and presenter sides of the form that creates or edits a farm. Every field,
 * including units and currency, goes both ways as a plain string. isEdit tells the two modes
 * apart, and deleting is offered from this form as well.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The form that creates a farm or edits one.
 */
interface FarmFormContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun showProgress(show: Boolean)

        fun showName(name: String)

        fun showLocation(location: String)

        fun showContacts(contact: String)

        fun showUnits(units: String)

        fun showCurrency(currency: String)

        fun showError(message: String)

        /**
         * Takes the farm id of the details screen to show.
         */
        fun showDetails(farmId: String)

        fun exit()
    }

    interface Presenter : BasePresenter {

        fun saveFarm(name: String, location: String, contact: String, units: String, currency: String)

        /**
         * showProgress controls whether the progress indicator appears during the load.
         */
        fun loadData(showProgress: Boolean)

        fun isEdit(): Boolean

        fun refresh()

        fun deleteFarm()
    }
}

/*
 * Declares the view and presenter sides of one farm's details screen. The view shows either the
 * whole Farm or each field as a string, plus success and error messages. The presenter loads,
 * updates, deletes or refreshes the farm, and editFarm leads to the view's showForm.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * One farm's details, and editing or deleting it.
 */
interface FarmDetailsContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        /**
         * Turns the progress indicator on or off.
         */
        fun showProgress(show: Boolean)

        fun showFarm(farm: Farm)

        fun showName(name: String)

        fun showLocation(location: String)

        fun showContacts(contact: String)

        fun showUnits(units: String)

        fun showCurrency(currency: String)

        fun showSuccessMessage(message: String)

        fun showError(message: String)

        /**
         * Takes the id of the farm to edit.
         */
        fun showForm(farmId: String)

        fun exits()
    }

    interface Presenter : BasePresenter {

        /**
         * showLoading controls whether the progress indicator appears during the load.
         */
        fun loadFarmData(showLoading: Boolean)

        fun updateFarm(farm: Farm)

        fun deleteFarm()

        fun refresh()

        fun editFarm()
    }
}

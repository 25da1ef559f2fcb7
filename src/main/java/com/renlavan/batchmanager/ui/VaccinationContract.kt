/*
 * Declares the view and presenter sides of a vaccination schedule's entries and, for a batch,
 * their check state. The view shows vaccinations as a flat list or grouped under Int keys, plus
 * the list of checks. Ticks come through CheckListener and have matching presenter calls,
 * addToComplete and removeFromComplete, which also take a nullable vaccination. Deleting supports
 * undo: the view gets the deleted item and a duration, and the presenter's undoDelete takes the id
 * back. Loading goes through a BaseDataSource.DataLoadCallback passed to loadVaccination.
 */
package com.renlavan.batchmanager.ui

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.presenters.BasePresenter

/**
 * The vaccinations of a schedule, and for a batch which of them are done.
 */
interface VaccinationContract {

    interface View {

        val isActive: Boolean

        fun setPresenter(presenter: Presenter)

        fun showLoadingVaccinationsIndicator(show: Boolean)

        fun showScheduleDetails(description: String)

        fun showNoVaccinations()

        fun showLoadingVaccinationError(error: String)

        fun showVaccinations(vaccinations: List<Vaccination>)

        /**
         * An overload of showVaccinations that groups entries under Int keys.
         */
        fun showVaccinations(vaccinations: Map<Int, List<Vaccination>>)

        /**
         * Takes VaccinationCheck records, separate from the vaccinations themselves.
         */
        fun showChecks(checks: List<VaccinationCheck>)

        fun showForm(vaccinationId: String)

        fun showVaccinationDetailsUi(batchId: String)

        /**
         * duration is an Int for how long the undo is offered.
         */
        fun showUndoDelete(deletedVaccination: Vaccination, duration: Int)

        fun showDeleteUndoItem(deletedVaccination: Vaccination)

        fun showTotalVaccinations(total: String)

        fun showSuccessfullySavedMessage()

        /**
         * Taps on the rows of the list.
         */
        interface VaccinationItemInteraction {

            fun onDelete(vaccination: Vaccination)

            fun onEdit(vaccination: Vaccination)
        }

        /**
         * What the list asks of its host screen.
         */
        interface ListInteractionListener {

            fun showForm(id: String)

            /**
             * Takes the schedule id as well as the vaccination id.
             */
            fun edit(scheduleId: String, vaccinationId: String)

            fun hideFab(total: String)
        }

        /**
         * A vaccination's check box was ticked or cleared.
         */
        interface CheckListener {

            /**
             * vaccination may be null, matching the nullable parameters of addToComplete and
             * removeFromComplete.
             */
            fun onChecked(checked: Boolean, vaccination: Vaccination?)
        }
    }

    interface Presenter : BasePresenter {

        /**
         * Results arrive through the callback instead of a return value.
         */
        fun loadVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>)

        fun editVaccination(vaccination: Vaccination)

        fun editSchedule()

        fun addVaccination()

        fun removeSchedule(scheduleId: String)

        /**
         * Takes the id of the schedule whose vaccinations are shown.
         */
        fun setSchedule(scheduleId: String)

        fun addToComplete(vaccination: Vaccination?)

        fun removeFromComplete(vaccination: Vaccination?)

        fun result(requestCode: Int, resultCode: Int)

        fun openVaccinationDetails(requestedVaccination: Vaccination)

        fun refreshVaccinations()

        fun saveVaccination(vaccination: Vaccination)

        fun deleteVaccination(vaccination: Vaccination)

        /**
         * Takes only the id of the deleted vaccination.
         */
        fun undoDelete(id: String)

        fun LoadMoreVaccinations()

        /**
         * Can return null, so callers must check before using the id.
         */
        fun getBatchId(): String?
    }
}

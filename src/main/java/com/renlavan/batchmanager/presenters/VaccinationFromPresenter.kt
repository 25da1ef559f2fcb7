/*
 * Backs a form that either creates or edits a vaccination inside one schedule, choosing the mode
 * from whether a vaccination id was given. In edit mode start asks the repository for the item
 * with this presenter as the callback, and onDataItemLoaded fills the form and remembers the
 * item's server id. saveVaccination later builds a Vaccination from the form strings, sends it to
 * create or update, then returns the view to the list.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.repository.VaccinationRepository
import com.renlavan.batchmanager.ui.VaccinationFromContract
import java.util.UUID

/**
 * A null or empty mVaccinationId means the form creates a vaccination; otherwise it edits that one.
 */
class VaccinationFromPresenter(private val mScheduleId: String, private val mVaccinationId: String?, private val mVaccinationRepository: VaccinationRepository,
                               private val mVaccinationFormView: VaccinationFromContract.View) : VaccinationFromContract.Presenter,
        BaseDataSource.DataItemCallback<Vaccination> {

    /**
     * Server id of the edited item, set when it loads; it stays 0 if save runs before the load
     * callback, and createVaccination always passes 0L instead.
     */
    private var mServerId:Long = 0

    init {
        mVaccinationFormView.setPresenter(this)
    }

    private val isNewVaccination: Boolean
        get() = mVaccinationId.isNullOrEmpty()

    override fun start() {
        if (!isNewVaccination) {
            populateVaccination()
        }
    }

    /**
     * Dispatches on the mode; the field values arrive as raw strings and only age is converted to
     * a number.
     */
    override fun saveVaccination(age: String, thenEvery: String, infection: String, vaccine: String,
                                 method:String, recurrent: Boolean) {

        if (isNewVaccination) {
            createVaccination(mScheduleId, age, thenEvery, infection, vaccine, method, recurrent)
        } else {
            updateVaccination(mScheduleId, age, thenEvery, infection, vaccine, method, recurrent)
        }
    }

    override fun deleteVaccination(vaccinationId: String) {
        mVaccinationRepository.deleteVaccinations(mScheduleId, vaccinationId)
    }

    override fun populateVaccination() {
        if (isNewVaccination) {
            throw RuntimeException("populateVaccination() was called but vaccination is new.")
        }
        mVaccinationRepository.getVaccination(mScheduleId, mVaccinationId!!, this)
    }

    private fun createVaccination(scheduleId: String, age: String, thenEvery: String, infection: String,
                                  vaccine: String, method:String, recurrent: Boolean) {
        // A fresh random UUID becomes the id; age.toInt() throws NumberFormatException for text
        // such as "" or "12a", before anything is saved.
        val newVaccination = Vaccination(UUID.randomUUID().toString(), scheduleId, age.toInt(), thenEvery,
                                infection, vaccine, method, recurrent, 0L, "normal", 0L)
        mVaccinationRepository.createVaccination(newVaccination)
        mVaccinationFormView.showVaccinationList()
    }

    private fun updateVaccination(scheduleId: String, age: String, thenEvery: String, infection: String,
                                  vaccine: String, method:String, recurrent: Boolean) {
        if (isNewVaccination) {
            throw RuntimeException("updateVaccination() was called but task is new.")
        }
        // Reuses the existing id and the loaded server id so the update targets the same record;
        // the last two arguments are the same constants used on create.
        val newVaccination = Vaccination(mVaccinationId!!, scheduleId, age.toInt(), thenEvery, infection, vaccine,
                            method, recurrent, mServerId, "normal", 0L)
        mVaccinationRepository.updateVaccination(newVaccination)
        mVaccinationFormView.showVaccinationList()
    }

    override fun onDataItemLoaded(vaccination: Vaccination) {
        // Stored before the isActive check, so a later save keeps the server id even if the form
        // fields were not filled.
        mServerId = vaccination.serverId
        if (mVaccinationFormView.isActive) {
            mVaccinationFormView.setVaccine(vaccination.vaccine)
            mVaccinationFormView.setAge(vaccination.age.toString())
            mVaccinationFormView.setDisease(vaccination.infection.toString())
            mVaccinationFormView.setMethod(vaccination.method.toString())
            mVaccinationFormView.setThenEvery(vaccination.thenEvery.toString())
        }
    }

    /**
     * Reached only in edit mode, since populateVaccination is the only place that requests an
     * item.
     */
    override fun onDataItemNotAvailable() {
        if (mVaccinationFormView.isActive) {
            mVaccinationFormView.showEmptyVaccinationError()
        }
    }

    override fun onError(message: String) {
    }
}

/*
 * Lists the vaccination schedules of the farm whose id PreferenceUtils returns, and attaches
 * schedules to or detaches them from batch mBatchId. On construction the presenter registers with
 * the view and as the repository's data-update listener. Every load goes through loadSchedule to
 * getAllSchedules, and the results return to the presenter's own callbacks. Explicit starts and
 * refreshes show the loading indicator, while repository-driven updates reload without it.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.VaccinationScheduleDataSource
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.VaccinationScheduleRepository
import com.renlavan.batchmanager.ui.VaccinationScheduleContract

import java.util.UUID

/**
 * Presenter Class for handling vaccination schedule lifecycle
 */

class VaccinationSchedulePresenter(
        private val mBatchId: String,
        private val mRepo: VaccinationScheduleRepository,
        private val mView: VaccinationScheduleContract.View) : VaccinationScheduleContract.Presenter,
        BaseDataSource.DataLoadCallback<VaccinationSchedule>,
        VaccinationScheduleDataSource.DataUpdatedListener {
    init {
        mView.setPresenter(this)
        mRepo.setDataUpdateCallback(this)
    }

    override fun saveSchedule(title: String, description: String) {
        // New schedules get a random UUID, status "private", verification "normal", zero
        // lastChecked and timestamp, and the farm id in both the second and the last constructor
        // positions.
        val id = UUID.randomUUID().toString()
        val status = "private"
        val lastChecked = 0
        val timestamp = 0
        val base = PreferenceUtils.getFarmId()
        val verification = "normal"

        val schedule = VaccinationSchedule(id, base, title, description, status, lastChecked.toLong(), verification, timestamp.toLong(), base)
        mRepo.saveSchedule(schedule)
    }

    override fun updateSchedule(schedule: VaccinationSchedule) {
        mRepo.updateSchedule(schedule)
    }

    override fun refresh() {
        mRepo.refreshData()
        loadSchedule(true)
    }

    override fun useSchedule(vaccinationSchedule: VaccinationSchedule) {
        mRepo.useSchedule(mBatchId, vaccinationSchedule)
    }

    override fun removeSchedule(id: String) {
        mRepo.removeSchedule(mBatchId, id)
    }

    override fun deleteSchedule(schedule: VaccinationSchedule) {
        val id = schedule.id
        // The delete is keyed by schedule id and farm id. refresh then reloads the list with the
        // loading indicator shown.
        mRepo.deleteSchedule(id, PreferenceUtils.getFarmId())

        refresh()
    }

    override fun start() {
        loadSchedule(true)
    }

    private fun loadSchedule(showLoading: Boolean) {
        // The indicator is shown only when asked for and while the view is active; onDataUpdated
        // passes false so that background updates reload silently.
        if (showLoading && mView.isActive) {
            mView.showLoadingSchedules(true)
        }

        mRepo.getAllSchedules(PreferenceUtils.getFarmId(), this)
    }

    override fun onDataLoaded(data: List<VaccinationSchedule>) {
        if (mView.isActive) {
            mView.showLoadingSchedules(false)
            mView.showSchedules(data)
        }
    }

    override fun onEmptyData() {
        if (mView.isActive) {
            mView.showNoSchedules()
            mView.showLoadingSchedules(false)
        }
    }

    override fun onError(message: String) {
        if (mView.isActive) {
            mView.showScheduleError(message)
            mView.showLoadingSchedules(false)
        }
    }

    override fun onDataUpdated() {
        // Called by the repository through the listener registered in init, so changes made
        // elsewhere reach the view without user action.
        loadSchedule(false)
    }
}

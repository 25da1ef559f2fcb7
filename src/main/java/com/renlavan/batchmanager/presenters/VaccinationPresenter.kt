/*
 * Shows the vaccinations of one schedule and drives a list view through VaccinationContract. start
 * and refreshVaccinations both reach loadData, which passes the presenter itself as the load
 * callback, so repository results come back into onDataLoaded, onEmptyData or onError; these hide
 * the loading indicator and show the list, also grouped by age. Deletion is deferred:
 * deleteVaccination queues the item and posts a delayed task, and undoDelete can pull the item out
 * of the queue before that task runs. The mutable mScheduleId is read by loading, adding and
 * deleting, and only setSchedule and removeSchedule change it.
 */
package com.renlavan.batchmanager.presenters

import android.os.Handler

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.models.Vaccination
import com.renlavan.batchmanager.data.models.VaccinationCheck
import com.renlavan.batchmanager.data.models.VaccinationSchedule
import com.renlavan.batchmanager.data.repository.VaccinationRepository
import com.renlavan.batchmanager.data.repository.VaccinationScheduleRepository
import com.renlavan.batchmanager.ui.VaccinationContract

/**
 * Vaccination presenter class
 */

class VaccinationPresenter(
        private var mScheduleId: String?,
        private val mBatchId: String?,
        private val mRepo: VaccinationRepository,
        private val mScheduleRepo: VaccinationScheduleRepository,
        private val mVaccinationListView: VaccinationContract.View) :
        VaccinationContract.Presenter,
        BaseDataSource.DataLoadCallback<Vaccination> {

    /**
     * Handler() without a looper binds to the looper of the thread that builds the presenter, so
     * the delayed deletions run on that thread.
     */
    private val deleteHandler: Handler
    /**
     * Maps a vaccination id to its pending deletion; a second delete of the same id overwrites the
     * entry. The delayed task deletes only while the id is still present here.
     */
    private val deleteQueue: HashMap<String, Vaccination>

    init {
        deleteHandler = Handler()

        mVaccinationListView.setPresenter(this)
        deleteQueue = LinkedHashMap()
    }

    override fun start() {
        loadData()
    }

    /**
     * The list request and the schedule-title request are independent, and their callbacks may
     * arrive in either order. With a null mScheduleId nothing is requested and only the empty
     * state is shown.
     */
    override fun loadVaccination(callback: BaseDataSource.DataLoadCallback<Vaccination>) {
        mVaccinationListView.showLoadingVaccinationsIndicator(true)
        mScheduleId?.let {
            mRepo.listVaccinations(it, callback)
            mScheduleRepo.getSchedule(it, "", object : BaseDataSource.DataItemCallback<VaccinationSchedule> {
                override fun onDataItemLoaded(data: VaccinationSchedule) {
                    if (mVaccinationListView.isActive) {
                        mVaccinationListView.showScheduleDetails(data.title)
                    }
                }

                override fun onDataItemNotAvailable() {

                }

                override fun onError(message: String) {

                }

            })
        } ?:
                if (mVaccinationListView.isActive) {
                    mVaccinationListView.showNoVaccinations()
                }
    }

    override fun editVaccination(vaccination: Vaccination) {
        if (mVaccinationListView.isActive) {
            mVaccinationListView.showForm(vaccination.id)
        }
    }

    override fun editSchedule() {

    }

    override fun addVaccination() {
        if (mVaccinationListView.isActive) {
            // Unlike editVaccination, this passes the schedule id to the form, so a schedule must
            // be set; with a null mScheduleId the !! throws NullPointerException.
            mVaccinationListView.showForm(mScheduleId!!)
        }
    }

    override fun removeSchedule(scheduleId: String) {
        // mBatchId must be non-null here. Clearing mScheduleId makes later loads show the empty
        // state until setSchedule supplies a new id.
        mScheduleRepo.removeSchedule(mBatchId!!, scheduleId)
        mScheduleId = null
        if (mVaccinationListView.isActive) mVaccinationListView.showScheduleDetails("")
    }

    override fun setSchedule(scheduleId: String) {
        mScheduleId = scheduleId
    }

    override fun addToComplete(vaccination: Vaccination?) {
        // Both the batch id and the vaccination must be non-null, or !! throws.
        mRepo.addToComplete(mBatchId!!, vaccination!!)
    }

    override fun removeFromComplete(vaccination: Vaccination?) {
        mRepo.removeFromComplete(mBatchId!!, vaccination!!)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    override fun openVaccinationDetails(requestedVaccination: Vaccination) {
        if (mVaccinationListView.isActive) {
            mVaccinationListView.showVaccinationDetailsUi(requestedVaccination.id)
        }
    }

    override fun refreshVaccinations() {
        // The repository refresh is called before loadData, so the reload comes after the refresh
        // request.
        mRepo.refreshVaccinations()
        loadData()
    }

    override fun saveVaccination(vaccination: Vaccination) {
        mRepo.createVaccination(vaccination)
    }

    /**
     * Example: a delete at time t shows the undo prompt for 4000 ms. If undoDelete(id) runs before
     * t+4000, the queued entry is gone and the task does nothing. Otherwise the task deletes using
     * mScheduleId as it is when the task fires, not when the delete was requested.
     */
    override fun deleteVaccination(vaccination: Vaccination) {
        deleteQueue[vaccination.id] = vaccination
        mVaccinationListView.showUndoDelete(vaccination, DELETE_DELAY_TIME)
        // Delete only if the user has not undone it within the delay
        deleteHandler.postDelayed({
            deleteQueue[vaccination.id]?.let {
                mRepo.deleteVaccinations(mScheduleId!!, vaccination.id)
                deleteQueue.remove(vaccination.id)
            }
        }, DELETE_DELAY_TIME.toLong())
    }

    override fun undoDelete(id: String) {
        // The view is told only while the id is still queued, not after the delay has passed.
        deleteQueue[id]?.let { mVaccinationListView.showDeleteUndoItem(it) }
        deleteQueue.remove(id)
    }

    override fun LoadMoreVaccinations() {

    }

    override fun getBatchId(): String? {
        return mScheduleId
    }

    private fun loadData() {
        loadVaccination(this)
    }

    /**
     * The LinkedHashMap keeps keys in insertion order, and keys are inserted in ascending age
     * order. For ages [3, 1, 3] the keys iterate as 1 then 3, and the section for 3 holds both
     * items.
     */
    private fun getSortedVaccinations(vaccinations: List<Vaccination>): HashMap<Int, List<Vaccination>> {
        val vaccinationsMap: HashMap<Int, List<Vaccination>> = LinkedHashMap()
        val sections = getSections(vaccinations)
        for (age in sections) {
            vaccinationsMap[age] = getSectionData(vaccinations, age)
        }

        return vaccinationsMap
    }

    /**
     * Collects each distinct age once, then sorts ascending with a subtraction comparator.
     * Example: ages [7, 2, 7] give [2, 7].
     */
    private fun getSections(vaccinations: List<Vaccination>): List<Int> {
        val vaccinationSections = arrayListOf<Int>()
        for (vaccination in vaccinations) {
            if (!vaccinationSections.contains(vaccination.age)) {
                vaccinationSections.add(vaccination.age)
            }
        }

        val comparator = { num1: Int, num2: Int -> num1.minus(num2) }

        vaccinationSections.sortWith(comparator)

        return vaccinationSections
    }

    /**
     * Keeps only items of the given age and orders them by infection with compareTo. Example:
     * infections "b" and "a" at the same age come out as "a", "b".
     */
    private fun getSectionData(vaccinations: List<Vaccination>, age: Int): List<Vaccination> {
        val sectionVaccinations = arrayListOf<Vaccination>()

        for (vaccination in vaccinations) {
            if (vaccination.age == age) {
                sectionVaccinations.add(vaccination)
            }
        }

        val comparator = { v1: Vaccination, v2: Vaccination -> v1.infection.compareTo(v2.infection) }

        sectionVaccinations.sortWith(comparator)
        return sectionVaccinations
    }

    /**
     * A non-empty batch id starts a separate check-list request whose result is shown on arrival,
     * independently of the list. The flat list and the grouped map are both passed to the view
     * whenever it is active, even when the batch id is null or empty.
     */
    override fun onDataLoaded(data: List<Vaccination>) {
        mBatchId?.let { batchId ->
            if (batchId.isNotEmpty()) {
                mVaccinationListView.showLoadingVaccinationsIndicator(false)
                mRepo.getCheckList(batchId, object : BaseDataSource.DataLoadCallback<VaccinationCheck> {
                    override fun onError(message: String) {

                    }

                    override fun onDataLoaded(data: List<VaccinationCheck>) {
                        if (mVaccinationListView.isActive) {
                            mVaccinationListView.showChecks(data)
                        }
                    }

                    override fun onEmptyData() {

                    }

                })
            }
        }

        if (mVaccinationListView.isActive) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            mVaccinationListView.showVaccinations(data)
            mVaccinationListView.showVaccinations(getSortedVaccinations(data))
        }

    }

    /**
     * An empty result and an error (below) end in the same state. The error message is not shown
     * to the user.
     */
    override fun onEmptyData() {
        if (mVaccinationListView.isActive) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            mVaccinationListView.showNoVaccinations()
        }
    }

    override fun onError(message: String) {
        if (mVaccinationListView.isActive) {
            mVaccinationListView.showLoadingVaccinationsIndicator(false)
            mVaccinationListView.showNoVaccinations()
        }
    }

    companion object {
        /**
         * Delay in milliseconds, passed to the undo prompt and, as a Long, to postDelayed.
         */
        private const val DELETE_DELAY_TIME = 4000
    }
}

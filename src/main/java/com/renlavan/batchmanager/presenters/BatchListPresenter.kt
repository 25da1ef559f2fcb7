/*
 * Shows a farm's batches, taking either the active or the archived set, as chosen at construction,
 * grouped into sections by status. Construction registers this presenter with the view and as the
 * repository's data-updated listener, so any repository change triggers a quiet reload.
 * loadBatches requests the batches by farm id, and onBatchesLoaded passes the result to
 * processBatches, which builds an ordered map with status sections in descending order and the
 * newest batches first within each section. mFarmId must be set, by the constructor or setFarm,
 * before any load, or the !! calls throw.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.ui.BatchListContract

/**
 * Listens to user actions from the UI ([BatchListContract.View]), retrieves the data and updates
 * the UI as required.
 */

class BatchListPresenter(private var mFarmId: String?,
                         private val isArchived: Boolean,
                         private val mBatchRepository: BatchRepository,
                         private val mBatchListView: BatchListContract.View)
    : BatchListContract.Presenter, BatchDataSource.DataUpdatedListener, BatchDataSource.LoadBatchesCallback {

    init {

        mBatchListView.setPresenter(this)
        mBatchRepository.setDataUpdatedListener(this)
    }

    override fun start() {
        loadBatches(false)

    }

    override fun result(requestCode: Int, resultCode: Int) {
        // Both codes are ignored; this only calls refreshBatches on the repository and starts no
        // load itself.
        mBatchRepository.refreshBatches()
    }

    override fun loadBatches(forceUpdate: Boolean) {
        // Every load started from the view shows the loading indicator.
        loadBatches(forceUpdate, true)
    }

    override fun addNewBatch() {
        mBatchListView.showAddBatch()
    }

    override fun openBatchDetails(requestedBatch: Batch) {
        mBatchListView.showBatchDetailsUi(requestedBatch.id)
    }

    override fun refreshBatches() {
        loadBatches(true)
    }

    override fun setFarm(farmId: String) {
        mFarmId = farmId
        // Switching farms reloads at once without forcing a refresh.
        start()
    }


    /**
     * @param forceUpdate   Pass in true to refresh the data in the [BatchDataSource]
     * @param showLoadingUI Pass in true to display a loading icon in the UI
     */

    private fun loadBatches(forceUpdate: Boolean, showLoadingUI: Boolean) {
        if (showLoadingUI) {
            mBatchListView.setLoadingIndicator(true)
        }
        if (forceUpdate) {
            mBatchRepository.refreshBatches()
        }

        // isArchived is fixed for the presenter's lifetime, so one instance only ever shows one of
        // the two sets.
        if (!isArchived)
            mBatchRepository.getAllBatches(mFarmId!!, this)
        else
            mBatchRepository.getArchivedBatches(mFarmId!!, this)

    }

    private fun processBatches(batchesToShow: List<Batch>) {
        if (batchesToShow.isEmpty()) { // Show a message indicating there are no batches for that filter type.
            mBatchListView.showNoBatches()
        } else { // Show the list of batches
            mBatchListView.showBatches(batchesToShow)
            mBatchListView.showBatches(this.getSortedBatches(batchesToShow))

            // The badge counts all batches across every section.
            mBatchListView.showCountBadge(batchesToShow.size)
        }
    }

     override fun onDataUpdated() {
        // Repository-driven reloads neither force a refresh nor show the loading indicator.
        loadBatches(false, false)
    }


    override fun loadMoreBatches() {

    }

    private fun getSortedBatches(batches: List<Batch>): HashMap<String, List<Batch>> {
        // LinkedHashMap keeps insertion order, so the section order from getSections survives even
        // though the declared return type is HashMap.
        val batchesHashMap = LinkedHashMap<String, List<Batch>>()

        for (status in getSections(batches)) {
            batchesHashMap[status] = getSectionData(batches, status)
        }

        return batchesHashMap
    }

    /**
     * Collects each distinct status once and sorts them in reverse string order; for example,
     * statuses "A", "B", "A" give the sections ["B", "A"].
     */
    private fun getSections(batches: List<Batch>): List<String> {
        val statuses = ArrayList<String>()

        for (batch in batches) {
            if (!statuses.contains(batch.status)) {
                statuses.add(batch.status)
            }
        }
//Sort sections in descending order
        statuses.sortWith(Comparator { first, second -> second.compareTo(first) })

        return statuses
    }

    private fun getSectionData(batches: List<Batch>, status: String): List<Batch> {

        val sectionContent = ArrayList<Batch>()
        for (batch in batches) {
            if (batch.status == status) {
                sectionContent.add(batch)
            }
        }

        // Date strings are compared lexicographically in descending order, and a null date makes
        // !! throw.
        sectionContent.sortWith(Comparator { lhs, rhs -> rhs.date!!.compareTo(lhs.date!!) })
        return sectionContent
    }

    override fun onBatchesLoaded(batches: List<Batch>) {
        // A callback can arrive after the view is gone; in that case nothing is touched, including
        // the loading indicator.
        if (!mBatchListView.isActive()) {
            return
        }
        mBatchListView.setLoadingIndicator(false)

        processBatches(batches)
    }

    override fun onDataNotAvailable() {
        if (!mBatchListView.isActive()) {
            return
        }
        mBatchListView.showNoBatches()
    }
}

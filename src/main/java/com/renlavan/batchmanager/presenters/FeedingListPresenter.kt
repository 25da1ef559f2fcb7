/*
 * Shows the feedings of one batch as a flat list and as sections grouped by the bird's age in
 * days, computed from the batch date of birth. After showing them it also asks the repository for
 * a mortality rate. Because the presenter registers as the repository's update listener, any data
 * change reloads the list without a progress indicator. start also looks up the batch to decide
 * which role's permissions the view applies: Admin for the owner, otherwise the stored BatchUser
 * role.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.FeedingDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.FeedingRepository
import com.renlavan.batchmanager.ui.FeedingListContract
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

class FeedingListPresenter(private val mBatchId: String,
                           private val mDateOfBirth: String,
                           private val mFeedingRepository: FeedingRepository,
                           internal val mBatchRepo: BatchRepository,
                           internal val mFeedsListView: FeedingListContract.View) :
        FeedingListContract.Presenter, FeedingDataSource.DataUpdatedListener {

    init {
        // Once registered, each repository data change calls onDataUpdated, which reloads quietly.
        mFeedingRepository.setDataUpdateCallback(this)
        mFeedsListView.setPresenter(this)
    }

    override fun start() {
        loadFeeds(false)
        getUser(mBatchId)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    override fun loadFeeds(forceUpdate: Boolean) {
        loadFeeds(forceUpdate, true)
    }

    override fun deleteFeeds(feeding: Feeding) {
        // This only asks the view to confirm; nothing is removed until the view calls delete.
        // DELETE_DELAY_TIME is passed on unchanged.
        mFeedsListView.showConfirmDelete(feeding, DELETE_DELAY_TIME)
    }

    override fun delete(feeding: Feeding) {
        mFeedingRepository.deleteDataItem(feeding, mBatchId)
    }

    override fun edit(feeding: Feeding) {
        mFeedsListView.showEdit(feeding.id)
    }

    override fun gotToWeek() {
        if (mFeedsListView.isActive) {
            mFeedsListView.goToWeek()
        }
    }

    /**
     * showUiLoadIndicator controls both showing the progress indicator here and hiding it again in
     * each callback, while forceUpdate first makes the repository refresh.
     */
    private fun loadFeeds(forceUpdate: Boolean, showUiLoadIndicator: Boolean) {
        if (showUiLoadIndicator) {
            mFeedsListView.showFeedsProgress(true)
        }
        if (forceUpdate) {
            mFeedingRepository.refreshData()
        }

        mFeedingRepository.getAll(mBatchId, object : BaseDataSource.DataLoadCallback<Feeding> {
            override fun onDataLoaded(data: List<Feeding>) {
                // Results that arrive after the view has gone inactive are dropped.
                if (!mFeedsListView.isActive) {
                    return
                }
                if (showUiLoadIndicator) {
                    mFeedsListView.showFeedsProgress(false)
                }
                presentFeeds(data)
            }

            override fun onEmptyData() {
                if (!mFeedsListView.isActive) {
                    return
                }
                if (showUiLoadIndicator) {
                    mFeedsListView.showFeedsProgress(false)
                }
                mFeedsListView.showNoFeeds()
            }

            // An error only clears the indicator and leaves whatever list is on screen unchanged.
            override fun onError(message: String) {
                if (showUiLoadIndicator) {
                    mFeedsListView.showFeedsProgress(false)
                }
            }
        }
        )
    }

    private fun presentFeeds(feeding: List<Feeding>) {
        if (feeding.isNotEmpty()) {
            mFeedsListView.showFeeds(feeding)
            // The same list is shown both flat and grouped into age sections.
            mFeedsListView.showSectionedFeeds(getSortedFeeds(feeding))
            mFeedingRepository.getMortalityRate(mBatchId, object : FeedingDataSource.OnMortalityRate{
                override fun onMortalityLoaded(rate: Int) {
                    mFeedsListView.showMortalityRate(rate.toString())
                }
            })
        } else {
            // Covers an empty list delivered through onDataLoaded rather than onEmptyData.
            mFeedsListView.showNoFeeds()
        }
    }

    override fun onDataUpdated() {
        loadFeeds(false,false)
    }

    private fun getUser(batchId: String) {

        mBatchRepo.getBatch(batchId, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner, matched against the stored user id, always gets the Admin role
                // without a second lookup.
                if (batch.userId == PreferenceUtils.userId) {
                    mFeedsListView.applyPermissions("Admin")
                } else {
                    // Other users take their role from their BatchUser record; if none exists or
                    // loading fails, no permissions are applied.
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.userId, object :BaseDataSource.DataItemCallback<BatchUser>{
                        override fun onDataItemLoaded(data: BatchUser) {
                            if (mFeedsListView.isActive) {
                                mFeedsListView.applyPermissions(data.role)
                            }
                        }

                        override fun onDataItemNotAvailable() {

                        }

                        override fun onError(message: String) {

                        }

                    })
                }
            }

            override fun onDataNotAvailable() {
            }
        })
    }

    /**
     * Example: feeds aged 3, 1 and 3 days give sections [3, 1] and the map {3: both age-3 feeds,
     * 1: the age-1 feed}. The LinkedHashMap keeps this descending insertion order for the view,
     * even though the declared return type is HashMap.
     */
    private fun getSortedFeeds(feeds: List<Feeding>): HashMap<Int, List<Feeding>> {
        val map = LinkedHashMap<Int, List<Feeding>>()
        for (age in getSections(feeds)) {
            map[age] = getSectionData(feeds, age)
        }
        return map
    }

    /**
     * Age is the day count DateUtils.ageDaysFromDate gives from mDateOfBirth to the feed date.
     * Duplicate ages are skipped with contains, which scans the list for each feed.
     */
    private fun getSections(feeds: List<Feeding>): List<Int> {
        val ages = ArrayList<Int>()
        for (feed in feeds) {
            val age = DateUtils.ageDaysFromDate(mDateOfBirth, feed.date)
            if (!ages.contains(age)) {
                ages.add(age)
            }
        }
        // Oldest age first
        ages.sortWith(Comparator { first, second -> second.compareTo(first) })
        return ages
    }

    /**
     * Each feed's age is recomputed for every section, so the work grows with sections times
     * feeds. Within a section, feeds are ordered by ascending date using compareTo.
     */
    private fun getSectionData(feeds: List<Feeding>, age: Int): List<Feeding> {
        val sectionFeeds = ArrayList<Feeding>()
        for (feed in feeds) {
            if (DateUtils.ageDaysFromDate(mDateOfBirth, feed.date) == age) {
                sectionFeeds.add(feed)
            }
        }
        sectionFeeds.sortWith(Comparator { o1, o2 -> o1.date.compareTo(o2.date) })
        return sectionFeeds
    }

    companion object {
        /**
         * Passed to showConfirmDelete for each delete request.
         */
        private const val DELETE_DELAY_TIME = 4000
    }
}

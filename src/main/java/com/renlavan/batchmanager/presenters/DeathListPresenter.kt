/*
 * Shows a batch's death records in a list view. It loads them through the death repository, groups
 * them into sections by age in days counted from the batch's date of birth, shows a mortality rate
 * and applies the user's role from the batch repository. At construction the presenter registers
 * itself as the repository's update listener and as the view's presenter, so repository changes
 * re-run loadDeath without a progress indicator. Async callbacks check the view's isActive before
 * updating it, and a successful load then starts the permission lookup.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.DeathDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.DeathRepository
import com.renlavan.batchmanager.ui.DeathListContract
import com.renlavan.batchmanager.utils.DateUtils

class DeathListPresenter(
    private val mBatchId: String,
    private val mDateOfBirth: String,
    private val mDeathRepository: DeathRepository,
    private val mBatchRepo: BatchRepository,
    private val mDeathListView: DeathListContract.View
) : DeathListContract.Presenter, DeathDataSource.DataUpdatedListener {

    override fun start() {
        loadDeath(false, true)
    }

    override fun goToWeek(week: Int) {
        if (mDeathListView.isActive) {
            mDeathListView.showWeek(week)
        }
    }

    override fun refreshDeath() {
        loadDeath(true, true)
    }

    /**
     * Runs at construction even though it is placed after other members, so repository updates
     * reach onDataUpdated from the start.
     */
    init {
        mDeathRepository.setDataUpdateCallback(this)
        mDeathListView.setPresenter(this)
    }

    override fun deleteDeath(death: Death) {
        // Only asks the view to confirm, passing DELETE_DELAY_TIME; nothing is removed until
        // delete is called.
        mDeathListView.showConfirmDelete(death, DELETE_DELAY_TIME)
    }

    override fun delete(death: Death) {
        // The repository removes the record using both the death and mBatchId.
        mDeathRepository.deleteDataItem(death, mBatchId)
    }

    override fun edit(death: Death) {
        mDeathListView.showEdit(death.id, death.date)
    }

    override fun toggleAdapter(type: Int) {
        TODO("not implemented")
    }

    override fun getBatchId(): String {
        return mBatchId
    }

    /**
     * forceUpdate makes the repository refresh before getAll reads, and showProgress controls both
     * showing the indicator here and hiding it in the callbacks; start passes (false, true),
     * refreshDeath (true, true) and onDataUpdated (false, false).
     */
    override fun loadDeath(forceUpdate: Boolean, showProgress: Boolean) {
        if (showProgress) {
            mDeathListView.showProgress(true)
        }

        if (forceUpdate) {
            mDeathRepository.refreshData()
        }

        mDeathRepository.getAll(mBatchId, object : BaseDataSource.DataLoadCallback<Death> {
            override fun onDataLoaded(data: List<Death>) {
                if (!mDeathListView.isActive) {
                    return
                }

                if (showProgress) {
                    mDeathListView.showProgress(false)
                }
                presentDeath(data)
                // The role lookup follows every onDataLoaded, even with an empty list, but is not
                // run from onEmptyData or onError.
                getUser(mBatchId)
            }

            override fun onEmptyData() {
                if (!mDeathListView.isActive) {
                    return
                }

                if (showProgress) {
                    mDeathListView.showProgress(false)
                }

                mDeathListView.showNoDeath()
            }

            override fun onError(message: String) {
                if (mDeathListView.isActive) {
                    mDeathListView.showLoadingDeathError(message)
                }
            }
        })
    }

    /**
     * The batch owner, whose batch.userId equals PreferenceUtils.userId, gets "Admin" with no
     * second lookup; anyone else gets the role from their BatchUser record, and if the batch or
     * that record is missing or fails to load, no permissions are applied.
     */
    private fun getUser(batchId: String) {
        mBatchRepo.getBatch(batchId, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                if (batch.userId == PreferenceUtils.userId) {
                    // personally own the batch.
                    mDeathListView.applyPermissions("Admin")
                } else {
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.userId, object : BaseDataSource.DataItemCallback<BatchUser> {
                        override fun onDataItemLoaded(data: BatchUser) {
                            if (mDeathListView.isActive) {
                                mDeathListView.applyPermissions(data.role)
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

    override fun result(requestCode: Int, resultCode: Int) {
    }

    private fun presentDeath(death: List<Death>) {
        if (death.isNotEmpty()) {
            mDeathListView.showDeaths(death)
            // arrange into sections;
             mDeathListView.showSectionedDeaths(getSortedDeaths(death))

            mDeathRepository.getMortalityRate(mBatchId, object : DeathDataSource.OnMortalityRate {
                override fun onMortalityLoaded(rate: Int) {
                    // Pads single-digit rates to two characters, so 7 shows as "07" and 12 as
                    // "12".
                    mDeathListView.showMortalityRate(if (rate < 10) "0$rate" else "$rate")
                }
            })
        } else {
            mDeathListView.showNoDeath()
        }
    }

    override fun onDataUpdated() {
        loadDeath(false, false)
    }

    /**
     * A LinkedHashMap keeps the section order from getSections; for deaths at ages 3, 5 and 3 days
     * the map iterates as 5 -> one death, then 3 -> two deaths.
     */
    private fun getSortedDeaths(deaths: List<Death>): HashMap<Int, List<Death>> {
        val sortedDeaths = LinkedHashMap<Int, List<Death>>()

        val sections = getSections(deaths)

        for (section in sections) {
            sortedDeaths[section] = getSectionData(deaths, section)
        }

        return sortedDeaths
    }

    private fun getSections( deaths: List<Death>): List<Int> {
        val sections = mutableListOf<Int>()

        for (death in deaths) {
            // Each distinct age in days becomes one section, and repeats are skipped by the
            // contains check.
            val section = DateUtils.ageDaysFromDate(mDateOfBirth, death.date)

            if (!sections.contains(section)) {
                sections.add(section)
            }

        }
        
        // newest age first
        sections.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })

        return sections
    }

    /**
     * Scans the whole list once for each section and recomputes every death's age, so cost grows
     * with sections times deaths; the matches are then ordered by ascending date using date's
     * compareTo.
     */
    private fun getSectionData(deaths: List<Death>, section: Int): List<Death> {
       val sectionData = mutableListOf<Death>()

        for (death in deaths) {
            if (DateUtils.ageDaysFromDate(mDateOfBirth, death.date) == section) {
                sectionData.add(death)
            }
        }

        sectionData.sortWith(Comparator { o1, o2 -> o1.date.compareTo(o2.date) })
        return sectionData
    }

    companion object {
        private const val DELETE_DELAY_TIME = 4000
    }
}

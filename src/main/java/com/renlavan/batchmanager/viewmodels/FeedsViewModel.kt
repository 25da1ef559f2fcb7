/*
 * Backs a feeds screen for one batch. Setting a batch id starts repository loads whose LiveData
 * the view observes, and it also looks up the current user's role in that batch. The current feeds
 * are grouped into sections by their age in days from a stored date of birth. A feed id and a date
 * drive an edit form: a non-empty date opens it, and save creates or updates depending on whether
 * a feed id is set.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.FeedsRepository
import com.renlavan.batchmanager.utils.DateUtils

class FeedsViewModel(private val repo: FeedsRepository, internal val batchRepository: BatchRepository) : ViewModel() {

    val feedsId = MutableLiveData<String>()
    val batchId = MutableLiveData<String>()
    val mDate = MutableLiveData<String>()
    val userRole = MutableLiveData<String>()
    /**
     * Defaults to today. It is read only when feeds emit, so calling setDateOfBirth after feeds
     * have arrived does not regroup sortedFeeds until feeds emit again.
     */
    private var mDateOfBirth : String = DateUtils.today()
    val goTo = MutableLiveData<String>()

    val isFormOpen: LiveData<Boolean> = Transformations.map(mDate){
        it!= null && it.isNotEmpty()
    }

    val feed: LiveData<Feeds> = Transformations.switchMap(feedsId) {
        // A null feed id is looked up as "0".
        repo.getFeedsById(it ?: "0")
    }

    private val feedsData = Transformations.map(batchId) {
        repo.listFeeds(it)
    }

    /**
     * feeds, error and isLoading all switch on the same feedsData result, so they share one
     * listFeeds call for each batch id.
     */
    val feeds: LiveData<List<Feeds>> = Transformations.switchMap(feedsData) {
        it.data
    }

    private val oldFeedsData = Transformations.map(batchId) {
        repo.listOldFeeds(it)
    }

    val oldFeeds: LiveData<List<Feeding>> = Transformations.switchMap(oldFeedsData) {
        it.data
    }

    val sortedFeeds: LiveData<Map<Int, List<Feeds>>> = Transformations.map(feeds){
        getSortedFeeds(it)
    }

    val error: LiveData<Status> = Transformations.switchMap(feedsData) {
        it.status
    }

    val isLoading: LiveData<Boolean> = Transformations.switchMap(feedsData) {
        it.isLoading
    }

    init {
        // The role stays Guest until getUser resolves. If the batch or the batch user is not
        // found, or an error occurs, the role is left unchanged.
        userRole.value = "Guest"
    }

    fun setBatchId(id: String) {
        this.batchId.postValue(id)
        // postValue updates batchId later, so getUser is given the argument directly rather than
        // batchId.value.
        getUser(id)
    }

    fun setFeedsId(id: String?) {
        this.feedsId.postValue(id)
    }

    fun setDate(date: String?) {
        this.mDate.postValue(date)
    }

    fun save(feeds: Feeds) {
        // The choice depends on feedsId.value. Because setFeedsId posts asynchronously, a save
        // made right after it may still see the previous id.
        if (feedsId.value == null) { repo.createFeeds(feeds) }
        else { repo.updateFeeds(feeds) }
    }

    fun delete(feeds: Feeds) {
        repo.deleteFeeds(feeds)
    }

    fun setDateOfBirth(dob: String) { this.mDateOfBirth = dob }

    private fun getSortedFeeds(list: List<Feeds>): HashMap<Int, List<Feeds>>{
        val sorted = LinkedHashMap<Int, List<Feeds>>()
        // Each section then rescans the whole list, so grouping costs sections times list size.
        val sections = getSections(list)
        for (age in sections)  sorted[age] = getSectionData(list, age)
        // LinkedHashMap is a subclass of HashMap, and the sections keep their insertion order.
        return sorted
    }

    private fun getSections(list: List<Feeds>): List<Int> {
        val sections: MutableList<Int> = ArrayList()
        for (feed in list) {
            val age = DateUtils.ageDaysFromDate(mDateOfBirth, feed.date)
            if (!sections.contains(age)) { sections.add(age) }
        }
        // Oldest age first
        sections.sortWith(Comparator { first, second -> second.compareTo(first)})
        return sections
    }

    private fun getSectionData(list: List<Feeds>, age: Int): List<Feeds> {
        val feeds: MutableList<Feeds> = ArrayList()
        for (feed in list) {
            if (DateUtils.ageDaysFromDate(mDateOfBirth, feed.date) == age) {
                feeds.add(feed)
            }
        }
        // Within a section, feeds are ordered by the natural ascending compareTo of their date
        // field.
        feeds.sortWith(Comparator { first, second -> first.date.compareTo(second.date)})
        return feeds
    }

    private fun getUser(batchId: String) {
        batchRepository.getBatch(batchId, object : BatchDataSource.GetBatchCallback{
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner becomes Admin without a batch-user lookup.
                if (batch.userId == PreferenceUtils.userId) {
                    // Direct value assignment, unlike postValue, must run on the main thread.
                    userRole.value = "Admin"
                } else {
                    batchRepository.getBatchUser(batchId, PreferenceUtils.userId, object : BaseDataSource.DataItemCallback<BatchUser> {
                        override fun onDataItemLoaded(data: BatchUser) {
                            userRole.value = data.role
                        }

                        override fun onDataItemNotAvailable() {}

                        override fun onError(message: String) {}
                    })
                }
            }

            override fun onDataNotAvailable() {

            }
        })
    }

    fun closeForm() {
        // Clearing both closes the form (isFormOpen becomes false) and makes the next save a
        // create.
        setFeedsId(null)
        setDate(null)
    }
}

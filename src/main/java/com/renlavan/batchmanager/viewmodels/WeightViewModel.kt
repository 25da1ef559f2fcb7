/*
 * Holds the weight records of one batch, grouped by age in days, plus the state of the weight form
 * and the current user's role. setBatchId starts both paths: it loads the batch's weights through
 * weightData, and it looks up the user's role. The weights then feed sortedWeights, error and
 * isLoading. Grouping reads mDateOfBirth when the weights arrive, so setDateOfBirth must come
 * first; a later change does not regroup the list. setWeightId and setDate drive the form, and
 * closeForm resets both.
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
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.data.models.WeightResource
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.WeightRepository
import com.renlavan.batchmanager.utils.DateUtils

class WeightViewModel(
        private val repo: WeightRepository,
        val batchRepo: BatchRepository
) : ViewModel() {
    
    val batchId = MutableLiveData<String>()
    val mDate = MutableLiveData<String>()
    val userRole = MutableLiveData<String>()
    val goTo = MutableLiveData<String>()
    /**
     * Defaults to today until setDateOfBirth is called; only the grouping code reads it.
     */
    private var mDateOfBirth = DateUtils.today()
    private val weightId = MutableLiveData<String>()

    val isFormOpen = Transformations.map(mDate) { date ->
        date != null && date.isNotEmpty()
    }

    fun setBatchId(id: String) {
        batchId.postValue(id)

        //Get user role
        getUser(id)
    }

    fun setDate(date: String?) {
        mDate.postValue(date)
    }

    fun setWeightId(id: String?) {
        weightId.postValue(id)
    }

    init {
        // This role stays in place if the batch or batch user lookup finds nothing or fails.
        userRole.value = "Guest"
    }

    /**
     * Each new batch id is turned into one WeightResource, whose data, error and loading streams
     * are followed below.
     */
    private val weightData: LiveData<WeightResource> =
            Transformations.map(batchId) { id ->
                repo.listWeights(id)
            }

    val weight: LiveData<Weight> = Transformations.switchMap(weightId) {id ->
        repo.getWeightById(id?:"0")
    }

    private val weights = Transformations.switchMap(weightData) { it.data }

    val sortedWeights: LiveData<Map<Int, List<Weight>>> = Transformations.map(weights) { data -> getSortedWeight(data) }

    val error = Transformations.switchMap(weightData) { it.error }

    val isLoading = Transformations.switchMap(weightData) { it.isLoading }

    fun save(weight: Weight) {
        // Because setWeightId uses postValue, this value only changes once the posted task runs on
        // the main thread, so a null here means the record is created.
        if(weightId.value == null) repo.createWeight(weight)
        else repo.updateWeight(weight)
    }

    fun delete(weight: Weight) {
        repo.deleteWeight(weight)
    }

    fun setDateOfBirth(dob: String) {
        this.mDateOfBirth = dob
    }

    /**
     * Uses a LinkedHashMap so the keys keep the descending order from getSections. For example,
     * weights aged 3, 1 and 3 days give the keys 3 and then 1.
     */
    private fun getSortedWeight(data: List<Weight>): HashMap<Int, List<Weight>> {
        val grouped = LinkedHashMap<Int, List<Weight>>()
        for (age in getSections(data)) {
            grouped[age] = getSectionData(data, age)
        }
        return grouped
    }

    private fun getSections(data: List<Weight>): List<Int> {
        val sections = ArrayList<Int>()
        for(weight in data) {
            if(!sections.contains(DateUtils.ageDaysFromDate(mDateOfBirth, weight.date)))
                sections.add(DateUtils.ageDaysFromDate(mDateOfBirth, weight.date))
        }
        // Sections in descending order of age
        sections.sortWith( Comparator { i, j -> j.compareTo(i) })
        return sections
    }

    private fun getSectionData(data: List<Weight>, age: Int): List<Weight> {
        val sectionWeights = ArrayList<Weight>()
        for(weight in data) {
            if(DateUtils.ageDaysFromDate(mDateOfBirth, weight.date) == age)
                sectionWeights.add(weight)
        }
        // Inside one age group, weights are put in ascending order by their date field.
        sectionWeights.sortWith { w1, w2 -> w1.date.compareTo(w2.date) }
        return sectionWeights
    }

    private fun getUser(batchId: String) {
        batchRepo.getBatch(batchId, object: BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner is Admin; anyone else gets the role stored for them on the
                // batch.
                if (batch.userId == PreferenceUtils.getUserId()) {
                    userRole.setValue("Admin")
                } else {
                    batchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(),
                            object: BaseDataSource.DataItemCallback<BatchUser> {
                                override fun onDataItemLoaded(data: BatchUser) {
                                    userRole.setValue(data.role)
                                }

                                override fun onDataItemNotAvailable() {
                                }

                                override fun onError(message: String) {
                                }
                            })
                }//End else
            }

            override fun onDataNotAvailable() {
            }
        })//End GetBatchCallback
    }

    fun closeForm() {
        // A null weight id makes the next save create a record, and a null date sets isFormOpen to
        // false.
        this.setWeightId(null)
        this.setDate(null)
    }
}

/*
 * Supplies a batch's water records to the UI and groups them into sections keyed by
 * DateUtils.ageDaysFromDate, counted from a stored date of birth. Setting a batch id drives a
 * chain of LiveData transforms: one repository resource per batch yields the list, its error
 * status and its loading flag. The list is then bucketed into a map ordered by section. The class
 * also resolves the current user's role in the batch and tracks which record and date an edit form
 * shows.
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
import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.WaterRepository
import com.renlavan.batchmanager.utils.DateUtils

class WaterViewModel(private val waterRepository: WaterRepository, val batchRepo: BatchRepository) : ViewModel() {
    /**
     * Defaults to today until setDateOfBirth is called. It is read only when sortedWaters
     * recomputes, so a new value takes effect on the next emission of waters.
     */
    private var mDateOfBirth = DateUtils.today()

    val waterId = MutableLiveData<String>()
    val batchId = MutableLiveData<String>()
    val mDate = MutableLiveData<String>()
    val userRole = MutableLiveData<String>()
    val gotTo = MutableLiveData<String>()

    /**
     * The form counts as open only while a non-empty date is set, so closeForm hides it.
     */
    val isFormOpen: LiveData<Boolean> = Transformations.map(mDate) { it != null && it.isNotEmpty() }

    /**
     * A null id is replaced with "0", so the repository is always queried.
     */
    val water: LiveData<Water> = Transformations.switchMap(waterId) { waterRepository.getWaterById(it ?: "0") }
    /**
     * This uses map, not switchMap, so each batch id yields one resource whose data, status and
     * isLoading fields are switched on below.
     */
    private val waterResource: LiveData<DataResource<List<Water>>> = Transformations.map(batchId) { waterRepository.listWaters(it) }
    val waters: LiveData<List<Water>> = Transformations.switchMap(waterResource) { it.data }
    val sortedWaters: LiveData<Map<Int, List<Water>>> = Transformations.map(waters) { getSortedWater(it) }
    val error: LiveData<Status> = Transformations.switchMap(waterResource) { it.status }
    val isLoading: LiveData<Boolean> = Transformations.switchMap(waterResource) { it.isLoading }

    /**
     * postValue updates batchId asynchronously, so getUser takes the id argument instead of
     * reading batchId.value.
     */
    fun setBatchId(id: String) {
        batchId.postValue(id)
        getUser(id)
    }

    fun setWaterId(id: String?) {
        waterId.postValue(id)
    }

    fun setDate(date: String?) {
        mDate.postValue(date)
    }

    /**
     * A null waterId marks a new record, so editing requires setWaterId first; otherwise the
     * record is created rather than updated.
     */
    fun save(water: Water) {
        if (waterId.value == null) {
            waterRepository.createWater(water)
        } else {
            waterRepository.updateWater(water)
        }
    }

    fun delete(water: Water) {
        waterRepository.deleteWater(water)
    }

    fun setDateOfBirth(dob: String) {
        mDateOfBirth = dob
    }

    /**
     * Example: records at ages 3, 5 and 3 give sections [5, 3]. The LinkedHashMap keeps that
     * descending order, with both age-3 records under key 3.
     */
    private fun getSortedWater(list: List<Water>): HashMap<Int, List<Water>> {
        val sections = LinkedHashMap<Int, List<Water>>()
        for (age in getSections(list)) {
            sections[age] = getSectionData(list, age)
        }
        return sections
    }

    private fun getSections(list: List<Water>): List<Int> {
        val sections = arrayListOf<Int>()
        for (water in list) {
            val age = DateUtils.ageDaysFromDate(mDateOfBirth, water.date)
            if (!sections.contains(age)) {
                sections.add(age)
            }
        }

        // Oldest age (latest day) first
        sections.sortWith (Comparator { i, j ->  j.compareTo(i)})

        return sections
    }

    private fun getSectionData(list: List<Water>, age: Int): List<Water> {
        val sectionWaters = arrayListOf<Water>()
        for (water in list) {
            if (DateUtils.ageDaysFromDate(mDateOfBirth, water.date) == age) {
                sectionWaters.add(water)
            }
        }

        // Within a section, records are ordered by ascending date.
        sectionWaters.sortWith(Comparator { i, j ->  i.date.compareTo(j.date)})

        return sectionWaters
    }

    /**
     * The batch owner becomes "Admin" without a second lookup. Other users take their role from
     * their batch-user record. On an error or missing data, userRole keeps its previous value.
     */
    private fun getUser(batchId: String) {
        batchRepo.getBatch(batchId,
            object : BatchDataSource.GetBatchCallback {
                override fun onBatchLoaded(batch: Batch) {
                    if (batch.userId == PreferenceUtils.getUserId()) {
                        userRole.value = "Admin"
                    } else {
                        batchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(),
                            object :
                                BaseDataSource.DataItemCallback<BatchUser> {
                                override fun onDataItemLoaded(data: BatchUser) {
                                    userRole.value = data.role
                                }

                                override fun onError(message: String) {
                                }

                                override fun onDataItemNotAvailable() {
                                }

                            })
                    }
                }

                override fun onDataNotAvailable() {
                }
            })
    }

    /**
     * Clearing both values closes the form and makes the next save create a new record.
     */
    fun closeForm() {
        setWaterId(null)
        setDate(null)
    }
}

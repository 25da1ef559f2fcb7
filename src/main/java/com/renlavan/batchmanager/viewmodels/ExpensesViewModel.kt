/*
 * Holds the expense screens' state as a set of LiveData chains that query ExpensesLiveRepository.
 * The farm id feeds the full expense list and the month list, the Filter feeds the filtered list,
 * and the expense id feeds the single expense. Each map step returns a repository result, and a
 * switchMap then exposes that result's data as a public LiveData. The mode value is "all" or
 * "filter" and changes together with the filter. Creating or updating an expense clears isEditing
 * once the repository's callback runs.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.ExpensesLiveRepository

class ExpensesViewModel(private val repository: ExpensesLiveRepository, private val batchRepository: BatchRepository) : ViewModel() {
    //main properties
    val error: MutableLiveData<Status> = MutableLiveData()
    val farmId: MutableLiveData<String> = MutableLiveData()
    val batchId: MutableLiveData<String> = MutableLiveData()
    val expenseId: MutableLiveData<String> = MutableLiveData()
    val status: MutableLiveData<Status> = MutableLiveData()

    //ui state
    val isLoading:MutableLiveData<Boolean> = MutableLiveData()
    val isEditing:MutableLiveData<Boolean> = MutableLiveData()
    val filter:MutableLiveData<Filter> = MutableLiveData()
    val mode:MutableLiveData<String> = MutableLiveData()

    /**
     * These defaults give filter a non-null value, so setFarmId can copy it without getting null.
     */
    init {
        isLoading.value = false
        isEditing.value = false
        filter.value = Filter()
        mode.value = "all"
    }

    //data
    private val expensesData = Transformations.map(farmId) {
        repository.listFarmExpenses(it)
    }

    private val expensesFilterData = Transformations.map(filter) {
        // Every new filter value, including one that only changes farmId, triggers a fresh query
        // by its type, id and dates.
        repository.filter(it)
    }

    private val currentExpense = Transformations.map(expenseId) {
        // A null expense id is looked up as "0".
        repository.getExpenseById(it ?: "0")
    }

    fun setFarmId(farmId:String){
        // postValue delivers later on the main thread. The filter read on the next line is the
        // value already set, not one still waiting to be posted.
        this.farmId.postValue(farmId)
        val filter  = this.filter.value?.copy(farmId = farmId)
        this.filter.postValue(filter)
    }

    fun setBatchId(batchId:String){
        this.batchId.postValue(batchId)
    }

    fun setExpenseId(expenseId:String?){
        this.expenseId.postValue(expenseId)
    }

    fun applyFilter(filter:Filter){
        // setValue updates observers at once, so applyFilter and clearFilter must run on the main
        // thread.
        this.filter.value = filter
        this.mode.value = "filter"
    }

    fun clearFilter(){
        this.filter.value = Filter()
        this.mode.value = "all"
    }

    fun createExpense(expense: Expense){
        // The callback may run off the main thread, which is why it uses postValue.
        this.repository.create(expense){
            this.isEditing.postValue(false)
        }
    }

    fun updateExpense(expense: Expense){
        this.repository.update(expense){
            this.isEditing.postValue(false)
        }
    }

    fun deleteExpense(expense: Expense){
        // Deleting has no callback, so isEditing is left as it was.
        this.repository.deleteExpenses(expense)
    }

    fun stopEditing() {
        this.isEditing.postValue(false)
    }

    //Values
    val expense:LiveData<Expense> = Transformations.switchMap(currentExpense) {
        it.data
    }

    val expenses:LiveData<List<Expense>> = Transformations.switchMap(expensesData) {
        it.data
    }

    val filteredExpenses:LiveData<List<Expense>> = Transformations.switchMap(expensesFilterData) {
        it.data
    }

    /**
     * The month list queries the repository straight from the farm id, with no intermediate result
     * object.
     */
    val months:LiveData<List<String>> = Transformations.switchMap(farmId) {
        repository.listExpensesMonths(it)
    }

}

/*
 * Manages expenses by sending each create, update and delete to the remote source, the local store
 * and the activity log. Reads come from the local store, wrapped in a DataResource with the same
 * error and loading LiveData. The first read for a farm, through listFarmExpenses or a "Farm"
 * filter, starts a remote observer that copies each remote snapshot into the local store. The
 * repository keeps a set of farms already being observed, and getInstance hands out one shared
 * instance.
 */
package com.renlavan.batchmanager.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.ExpenseDataSource
import com.renlavan.batchmanager.data.local.ExpenseLocalDataSource
import com.renlavan.batchmanager.data.models.DataResource
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.models.Status
import com.renlavan.batchmanager.data.utils.Logger

class ExpensesLiveRepository(
    val local: ExpenseLocalDataSource,
    val remote: ExpenseDataSource


) {

    /**
     * Farm ids that already have a remote observer. HashSet.add returns false for a duplicate id,
     * which is how listFarmExpenses and filter avoid attaching a second observer. The set is never
     * cleared.
     */
    private val onlineFarms = HashSet<String>()
    private val isLoading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Status>()

    /**
     * The write is logged, then saved remotely and inserted locally. onFinish goes only to the
     * local insert, so it signals the local write, not the remote save.
     */
    fun create(expense: Expense, onFinish: (() -> Unit)? = null) {
        Logger.log(
            logRef = expense.batchId,
            action = "added",
            description = "${expense.description} to Expenses"
        )
        remote.saveData(expense)
        local.insertExpense(expense, onFinish = onFinish)
    }

    fun listFarmExpenses(farmId: String): DataResource<List<Expense>> {
        val expenses = local.listFarmExpenses(farmId)
        // The remote observer starts once per farm.
        if (onlineFarms.add(farmId)) {
            observeRemote(farmId)
        }
        return DataResource(expenses, error, isLoading)
    }

    fun filter(filter: Filter): DataResource<List<Expense>> {
        // Only filters of type "Farm" start remote observation, using filter.id as the farm id.
        // Other filter types read local data only.
        if (filter.type == "Farm") {
            if (onlineFarms.add(filter.id)) {
                observeRemote(filter.id)
            }
        }
        return DataResource(local.filter(filter), error, isLoading)
    }

    /**
     * Reads only the local store and starts no remote observer.
     */
    fun listExpensesMonths(farmId: String): LiveData<List<String>> {
        return local.listExpensesMonths(farmId)
    }

    /**
     * Reads only the local store and starts no remote observer for the batch.
     */
    fun listBatchExpenses(batchId: String): DataResource<List<Expense>> {
        return DataResource(local.listBatchExpenses(batchId), error, isLoading)
    }

    fun getExpenseById(expenseId: String): DataResource<Expense?> {
        return DataResource(
            local.getExpenseById(expenseId),
            error, isLoading
        )
    }

    fun update(expense: Expense, onFinish: (() -> Unit)? = null) {
        Logger.log(
            logRef = expense.batchId,
            action = "updated",
            description = "${expense.description} in Expenses"
        )
        remote.updateData(expense)
        local.updateExpense(expense, onFinish)
    }

    fun deleteExpenses(expense: Expense) {
        Logger.log(
            logRef = expense.batchId,
            action = "deleted",
            description = "${expense.description} from Expenses"
        )
        remote.deleteDataItem(expense, "")
        local.deleteDataItem(expense, "")
    }

    /**
     * On each remote delivery, the farm's local rows are deleted before the new list is inserted,
     * so the local store mirrors the latest remote snapshot. Reversing the order would wipe out
     * the rows just inserted. Empty data and errors leave the local rows as they are.
     */
    private fun observeRemote(farmId: String) {
        remote.observeData(object : BaseDataSource.DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                local.deleteAllForFarm(farmId)
                local.insertAllExpenses(data)
            }

            override fun onEmptyData() {
            }

            override fun onError(message: String) {
            }

        }, farmId, "0")
    }

    companion object {
        @Volatile
        private var instance: ExpensesLiveRepository? = null
        /**
         * Later calls return the existing instance and ignore their arguments.
         */
        fun getInstance(
            local: ExpenseLocalDataSource, remote: ExpenseDataSource
        ): ExpensesLiveRepository {
            instance = instance ?: ExpensesLiveRepository(local, remote)
            return instance!!
        }
    }
}

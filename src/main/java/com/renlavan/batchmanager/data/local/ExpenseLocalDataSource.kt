/*
 * Keeps expenses in a local database through an expense DAO and serves them both to screens and to
 * a server sync cycle. Writes run on the disk executor, and results or completion callbacks are
 * posted back to the main thread, while list queries hand back the DAO's LiveData as is. saveData,
 * updateData and deleteDataItem start a sync inside the same disk task as their write, so the sync
 * runs after the change is stored. The sync side reads pending rows through the getters and
 * applies server replies through the handle methods, which call the DAO on the calling thread. A
 * single shared instance comes from getInstance.
 */
package com.renlavan.batchmanager.data.local

import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.ExpenseDataSource
import com.renlavan.batchmanager.data.local.dao.ExpenseDao
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Filter
import com.renlavan.batchmanager.data.sync.Sync
import com.renlavan.batchmanager.data.sync.Syncable
import com.renlavan.batchmanager.utils.executors.AppExecutors
import org.json.JSONArray
import org.json.JSONException

/**
 * The constructor is private, so instances are only made through getInstance in the companion
 * object.
 */
class ExpenseLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val mExpenseDao: ExpenseDao
) : ExpenseDataSource, Syncable<Expense> {

    /**
     * onFinish, when given, is posted to the main thread only after the DAO insert returns, so the
     * caller can rely on the row existing. Unlike saveData, no sync is started.
     */
    fun insertExpense(expense: Expense, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.insertExpense(expense)
            if (onFinish != null)
                mAppExecutors.mainThread().execute {
                    onFinish()
                }
        }
    }

    /**
     * Bulk insert on the disk thread with no callback and no sync.
     */
    fun insertAllExpenses(expenses: List<Expense>) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.insertAllExpenses(expenses)
        }
    }

    /**
     * The LiveData comes straight from the DAO, with no executor hop in this class.
     */
    fun listFarmExpenses(farmId: String): LiveData<List<Expense>> {
        return mExpenseDao.listFarmExpenses(farmId)
    }

    fun listBatchExpenses(batchId: String): LiveData<List<Expense>> {
        return mExpenseDao.listBatchExpenses(batchId)
    }

    fun listExpensesMonths(farmId: String): LiveData<List<String>> {
        return mExpenseDao.listExpensesMonths(farmId)
    }

    fun getExpenseById(id: String): LiveData<Expense> {
        return mExpenseDao.getLiveExpenseById(id)
    }

    /**
     * Same order as insertExpense: the update runs on the disk thread, then onFinish runs on the
     * main thread, and no sync follows.
     */
    fun updateExpense(expense: Expense, onFinish: (() -> Unit)? = null) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.updateExpense(expense)
            if (onFinish != null)
                mAppExecutors.mainThread().execute {
                    onFinish()
                }
        }
    }

    /**
     * filter.id is passed as the batch id for a "Batch" filter, else as the farm id, bounded by from and to.
     */
    fun filter(filter: Filter): LiveData<List<Expense>> {
        // Only the exact string "Batch" picks the batch query; any other type value falls through
        // to the farm query with the same id and bounds.
        if (filter.type == "Batch") return mExpenseDao.filterBatchExpenses(filter.id, filter.from, filter.to)
        return mExpenseDao.filterFarmExpenses(filter.id, filter.from, filter.to)
    }

    /**
     * Removes every expense for the farm on the disk thread without starting a sync.
     */
    fun deleteAllForFarm(farmId: String) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.deleteFarmExpenses(farmId)
        }
    }

    /**
     * An empty result goes to onEmptyData rather than to onDataLoaded with an empty list; either
     * call happens on the main thread.
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Expense>) {
        mAppExecutors.diskIO().execute {
            val list = mExpenseDao.listExpenses(batchId)

            mAppExecutors.mainThread().execute {
                if (list.isNotEmpty()) {
                    callback.onDataLoaded(list)
                } else {
                    callback.onEmptyData()
                }
            }
        }
    }

    /**
     * The callback gets the expense with that id, or onDataItemNotAvailable, on the main thread.
     */
    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Expense>) {
        mAppExecutors.diskIO().execute {
            val expense = mExpenseDao.getExpenseById(id)
            mAppExecutors.mainThread().execute {
                if (expense != null) callback.onDataItemLoaded(expense) else callback.onDataItemNotAvailable()
            }
        }
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Expense>, vararg referenceIds: String) {
    }

    /**
     * The insert and the sync run in order within one disk task, so the sync sees the new row.
     */
    override fun saveData(data: Expense) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.insertExpense(data)
            sync()
        }
    }

    /**
     * As with saveData, the update is written before sync is called in the same task.
     */
    override fun updateData(data: Expense) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.updateExpense(data)
            sync()
        }
    }

    /**
     * Deletes the batch's expenses without starting a sync, unlike deleteDataItem.
     */
    override fun deleteAllData(batchId: String) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.deleteExpenses(batchId)
        }
    }

    /**
     * Only item.id is used for the delete; batchId plays no part here.
     */
    override fun deleteDataItem(item: Expense, batchId: String) {
        mAppExecutors.diskIO().execute {
            mExpenseDao.deleteExpenseById(item.id)
            sync()
        }
    }

    /**
     * The total is read on the disk thread and handed to onTotal on the main thread.
     */
    override fun getTotalExpenses(batchId: String, callback: ExpenseDataSource.ExpenseTotalCallback) {
        mAppExecutors.diskIO().execute {
            val total = mExpenseDao.getTotalExpenses(batchId)
            mAppExecutors.mainThread().execute {
                callback.onTotal(total)
            }
        }
    }

    override fun refreshData() {
    }

    override fun clearCache() {
    }

    /**
     * The sync getters call the DAO directly on whatever thread invokes them.
     */
    override fun getNew(): List<Expense> {
        return mExpenseDao.getNew()
    }

    override fun getUpdated(): List<Expense> {
        return mExpenseDao.getUpdated()
    }

    override fun getLocalData(): List<Expense> {
        return mExpenseDao.getLocal()
    }

    override fun getTrash(): List<Long> {
        return mExpenseDao.getTrash()
    }

    override fun getLastServerId(): Long {
        return mExpenseDao.getLastServerId()
    }

    override fun notifyDataChanged() {
    }

    override fun notifyRepository() {
    }

    override fun getTable(): String {
        return "expenses"
    }

    /**
     * Each element is parsed on its own, so a JSONException on one element is printed and skipped
     * while the remaining elements are still inserted.
     */
    override fun handleNewData(newData: JSONArray) {
        val gson = Gson()
        for (i in 0 until newData.length()) {
            try {
                val expense = gson.fromJson(newData.get(i).toString(), Expense::class.java)
                // Gson can build the object without running its constructor. Copying it through
                // the constructor keeps only these ten fields and applies the constructor's own
                // setup before storing.
                val safe = Expense(
                    expense.id, expense.batchId, expense.farmId, expense.date, expense.category, expense.description,
                    expense.amount, expense.serverId, expense.status, expense.lastModified
                )
                mExpenseDao.insertExpense(safe)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun handleModified(modified: JSONArray) {
        val gson = Gson()
        for (i in 0 until modified.length()) {
            try {
                // Each parsed object goes to updateExpense as Gson built it; a failing element is
                // printed and skipped.
                val expense = gson.fromJson(modified.get(i).toString(), Expense::class.java)
                mExpenseDao.updateExpense(expense)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For each acknowledged row only serverId and lastModified come from the server; every other
     * field is copied from the stored row. For example, an element with id "a1", serverId 42 and
     * lastModified 1700 rewrites stored row a1 with those two values and its own amount, date and
     * status.
     */
    override fun handleSynced(synced: JSONArray) {
        for (i in 0 until synced.length()) {
            try {
                val id = synced.getJSONObject(i).getString("id")
                val serverId = synced.getJSONObject(i).getLong("serverId")
                val lastModified = synced.getJSONObject(i).getLong("lastModified")

                val expense = mExpenseDao.getExpenseById(id)
                mExpenseDao.updateExpense(
                    Expense(
                        id = expense.id, batchId = expense.batchId, farmId = expense.farmId, date = expense.date,
                        category = expense.category, description = expense.description,
                        amount = expense.amount, serverId = serverId, status = expense.status,
                        lastModified = lastModified
                    )
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Like handleSynced, but only lastModified changes; serverId stays as stored.
     */
    override fun handleUpdates(updates: JSONArray) {
        for (i in 0 until updates.length()) {
            try {
                val id = updates.getJSONObject(i).getString("id")
                val lastModified = updates.getJSONObject(i).getLong("lastModified")

                val expense = mExpenseDao.getExpenseById(id)
                mExpenseDao.updateExpense(
                    Expense(
                        id = expense.id, batchId = expense.batchId, farmId = expense.farmId, date = expense.date,
                        category = expense.category, description = expense.description,
                        amount = expense.amount, serverId = expense.serverId, status = expense.status,
                        lastModified = lastModified
                    )
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Deletes each listed id, then calls clearTrash once after the whole loop.
     */
    override fun handleTrash(trash: Array<String>) {
        trash.forEach {
            mExpenseDao.deleteExpenseById(it)
        }
        mExpenseDao.clearTrash()
    }

    /**
     * Passes this source and false to the shared Sync instance, on whichever thread calls it,
     * which is the disk executor for the three write methods above.
     */
    private fun sync() {
        Sync.getInstance().sync(this, false)
    }

    companion object {

        @Volatile
        private var INSTANCE: ExpenseLocalDataSource? = null

        /**
         * The first call builds the instance; later calls return that same instance and ignore the
         * arguments they pass.
         */
        fun getInstance(appExecutors: AppExecutors, expenseDao: ExpenseDao): ExpenseLocalDataSource {
            if (INSTANCE == null) {
                INSTANCE = ExpenseLocalDataSource(appExecutors, expenseDao)
            }
            return INSTANCE!!
        }
    }
}

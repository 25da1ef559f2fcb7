/*
 * Serves expenses per batch by putting an in-memory cache in front of a local and a remote
 * ExpenseDataSource, and offers the result through the same ExpenseDataSource interface. Reads try
 * the cache first, then the local source, then the remote one. A dirty flag set by refreshData
 * sends getAll straight to the remote source. Remote lists are written back into local storage and
 * the cache through refreshLocalDataSource and refreshCache. Saves and updates go to both sources
 * and are then read back from local into the cache; saves, updates and deletes of single items,
 * and clearCache, notify the one registered listener.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource.DataItemCallback
import com.renlavan.batchmanager.data.BaseDataSource.DataLoadCallback
import com.renlavan.batchmanager.data.ExpenseDataSource
import com.renlavan.batchmanager.data.local.ExpenseLocalDataSource
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.utils.Logger

class ExpenseRepository private constructor(
        private val mExpensesRemoteDataSource: ExpenseDataSource,
        private val mExpensesLocalDataSource: ExpenseLocalDataSource
) : ExpenseDataSource {

    companion object {
        private var INSTANCE: ExpenseRepository? = null

        /**
         * Creates the instance on the first call only; later calls return that same instance and
         * ignore the sources they pass in.
         */
        fun getInstance(expenseRemoteDataSource: ExpenseDataSource,
                        expenseLocalDataSource: ExpenseLocalDataSource): ExpenseRepository {
            if (INSTANCE == null) {
                INSTANCE = ExpenseRepository(expenseRemoteDataSource, expenseLocalDataSource)
            }
            return INSTANCE!!
        }
    }

    /**
     * Set by refreshData so that the next getAll loads from the remote source instead of the cache
     * or local storage; refreshCache and a successful remote load set it back to false.
     */
    private var mCacheIsDirty: Boolean = false
    /**
     * Holds batchId to expense id to Expense. It stays null until a whole batch loads with at
     * least one item, and LinkedHashMap keeps load order, so getAll returns expenses in the order
     * they were cached.
     */
    private var mCachedExpenses: MutableMap<String, MutableMap<String, Expense>>? = null
    private var mListener: ExpenseDataSource.DataUpdatedListener? = null

    override fun refreshData() {
        mCacheIsDirty = true
    }

    /**
     * The answer comes from one of three places: the cache for a loaded, non-dirty batch; the
     * remote source when the flag is dirty; otherwise the local source, which falls back to remote
     * when it reports empty data.
     */
    override fun getAll(batchId: String, callback: DataLoadCallback<Expense>) {

        // Runs on every call, before the cache check, so the same callback can also receive later
        // remote pushes for this batch.
        observeData(callback, batchId)

        if (mCachedExpenses != null && mCachedExpenses!![batchId] != null && !mCacheIsDirty) //Quick Check (Cache is available)
        {
            // Copies the values into a new list, so the caller cannot change the cached map
            // through it.
            val data = ArrayList(mCachedExpenses!![batchId]!!.values)
            callback.onDataLoaded(data)
            return
        }

        if (mCacheIsDirty) {
            getExpensesFromRemoteDataSource(batchId, callback)
        } else {
            mExpensesLocalDataSource.getAll(batchId, object : DataLoadCallback<Expense> {
                override fun onDataLoaded(data: List<Expense>) {
                    refreshCache(batchId, data)
                    callback.onDataLoaded(data)
                    mCacheIsDirty = false
                }

                // An empty local batch is fetched from remote; if remote has data, it also refills
                // local storage and the cache.
                override fun onEmptyData() {
                    getExpensesFromRemoteDataSource(batchId, callback)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            })
        }
    }

    /**
     * A cached item counts as a hit only if its batch map exists and holds the id. Otherwise the
     * lookup goes to local storage, and then to remote if local does not have the item. A result
     * found remotely goes into the cache but is not saved locally.
     */
    override fun getOne(id: String, batchId: String, callback: DataItemCallback<Expense>) {
        if (mCachedExpenses != null && mCachedExpenses!![batchId] != null && !mCacheIsDirty)//Quick Check (Cache is available)
        {
            val expense = mCachedExpenses!![batchId]!![id]
            if (expense != null) {
                callback.onDataItemLoaded(expense)
                return
            }
        }

        mExpensesLocalDataSource.getOne(id, batchId, object : DataItemCallback<Expense> {
            override fun onDataItemLoaded(data: Expense) {
                // Stores the item only into an existing batch map, so a single item never creates
                // a batch entry that getAll would take as fully loaded.
                if (mCachedExpenses?.get(batchId) != null) {
                    mCachedExpenses!![batchId]!![id] = data
                }
                callback.onDataItemLoaded(data)
            }

            override fun onDataItemNotAvailable() {
                //check the remote data source
                mExpensesRemoteDataSource.getOne(id, batchId, object : DataItemCallback<Expense> {
                    override fun onDataItemLoaded(data: Expense) {
                        if (mCachedExpenses?.get(batchId) != null) {
                            mCachedExpenses!![batchId]!![id] = data
                        }
                        callback.onDataItemLoaded(data)

                    }

                    override fun onDataItemNotAvailable() {
                        callback.onDataItemNotAvailable()
                    }

                    override fun onError(message: String) {
                        callback.onError(message)
                    }
                })
            }

            override fun onError(message: String) {
                //Empty Implementation
            }
        })
    }

    /**
     * Logs the change and writes to both sources. It then reads the item back from local storage,
     * so the cache holds the stored copy, and notifies the listener only once that read succeeds.
     */
    override fun saveData(data: Expense) {
        Logger.log(data.batchId, "added", data.description + " to Expenses")
        mExpensesLocalDataSource.saveData(data)
        mExpensesRemoteDataSource.saveData(data)

        //Load into the cache and notify the listener
        mExpensesLocalDataSource.getOne(data.id, data.batchId, object : DataItemCallback<Expense> {
            // This data parameter hides the outer one; its batchId and id are those of the stored
            // copy.
            override fun onDataItemLoaded(data: Expense) {
                if (mCachedExpenses?.get(data.batchId) != null) {
                    mCachedExpenses!![data.batchId]!![data.id] = data
                }
                if (mListener != null) {
                    mListener!!.onDataUpdated()
                }
            }

            override fun onDataItemNotAvailable() {
                //Empty Implementation
            }

            override fun onError(message: String) {
                //Empty Implementation
            }
        })
    }

    override fun updateData(data: Expense) {
        Logger.log(data.batchId, "updated", data.description + " in Expenses")
        mExpensesLocalDataSource.updateData(data)
        mExpensesRemoteDataSource.updateData(data)

        //Load into the cache and notify the listener
        mExpensesLocalDataSource.getOne(data.id, data.batchId, object : DataItemCallback<Expense> {
            override fun onDataItemLoaded(data: Expense) {
                if (mCachedExpenses?.get(data.batchId) != null) {
                    mCachedExpenses!![data.batchId]!![data.id] = data
                }
                if (mListener != null) {
                    mListener!!.onDataUpdated()
                }
            }

            override fun onDataItemNotAvailable() {
                //Empty Implementation
            }

            override fun onError(message: String) {
                //Empty Implementation
            }
        })
    }

    override fun deleteAllData(batchId: String) {
        mExpensesLocalDataSource.deleteAllData(batchId)
        mExpensesRemoteDataSource.deleteAllData(batchId)

        // A loaded batch map is emptied but kept. The next getAll answers from cache with an empty
        // list until a refresh.
        if (mCachedExpenses?.get(batchId) != null) {
            mCachedExpenses!![batchId]!!.clear()
        }
    }

    /**
     * Removes the item from both sources and from the batch map if that batch is cached, then
     * notifies the listener.
     */
    override fun deleteDataItem(item: Expense, batchId: String) {
        Logger.log(batchId, "deleted", item.description + " from Expenses")
        mExpensesLocalDataSource.deleteDataItem(item, batchId)
        mExpensesRemoteDataSource.deleteDataItem(item, batchId)

        if (mCachedExpenses?.get(batchId) != null) {
            mCachedExpenses!![batchId]!!.remove(item.id)
        }
        notifyDataChanged()
    }

    /**
     * Drops every batch. The dirty flag stays as it was, so the next getAll reads local storage
     * unless a refresh is pending.
     */
    override fun clearCache() {
        mCachedExpenses = null
        notifyDataChanged()
    }


    override fun notifyDataChanged() {
        if (mListener != null) {
            mListener!!.onDataUpdated()
        }
    }

    /**
     * Only referenceIds[0] is used, as the batch id, and calling with no id throws an index error.
     * Empty and error reports from the remote observer are ignored.
     */
    override fun observeData(callback: DataLoadCallback<Expense>, vararg referenceIds: String) { //Starts Listening for changes in the data
        mExpensesRemoteDataSource.observeData(object : DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                callback.onDataLoaded(data)
                // Each remote push replaces the batch in local storage and in the cache, right
                // after the callback receives the list.
                refreshLocalDataSource(referenceIds[0], data)
            }

            override fun onEmptyData() {
                //no impl
            }

            override fun onError(message: String) {
                //no impl
            }
        }, referenceIds[0])
    }


    /**
     * Loads the batch from remote. A non-empty result rewrites local storage and the cache before
     * it reaches the caller. An empty result leaves local storage and the dirty flag unchanged.
     */
    private fun getExpensesFromRemoteDataSource(batchId: String, callback: DataLoadCallback<Expense>) {
        mExpensesRemoteDataSource.getAll(batchId, object : DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                refreshLocalDataSource(batchId, data)
                callback.onDataLoaded(data)
                mCacheIsDirty = false
            }

            override fun onEmptyData() {
                callback.onEmptyData()
            }

            override fun onError(message: String) {
                callback.onError(message)
            }
        })
    }

    /**
     * Deletes the batch locally and saves each given expense again, so local storage matches the
     * list exactly.
     */
    private fun refreshLocalDataSource(batchId: String, expenses: List<Expense>) {
        mExpensesLocalDataSource.deleteAllData(batchId)
        // Clears the maps of all batches, not only this one, so other batches fall back to local
        // storage on their next getAll.
        mCachedExpenses?.clear()
        for (expense in expenses) {
            mExpensesLocalDataSource.saveData(expense)
        }

        refreshCache(batchId, expenses)
    }

    /**
     * The batch map is created inside the loop, so an empty list creates no entry. For example,
     * refreshCache("b1", []) leaves b1 uncached, and the next getAll asks local storage again.
     */
    private fun refreshCache(batchId: String, expenses: List<Expense>) {
        for (expense in expenses) {
            if (isCacheAvailable(batchId)) {
                mCachedExpenses!![batchId]!![expense.id] = expense
            }
        }
        mCacheIsDirty = false
    }

    /**
     * Adds up the amounts from getAll as a Float; for example, amounts 12.5 and 7.25 give 19.75.
     * Empty data and errors both report 0. Because getAll also hands this callback to observeData,
     * each list the remote observer delivers triggers onTotal again.
     */
    override fun getTotalExpenses(batchId: String, callback: ExpenseDataSource.ExpenseTotalCallback) {
        getAll(batchId, object : DataLoadCallback<Expense> {
            override fun onDataLoaded(data: List<Expense>) {
                var total = 0.0f
                for (expense in data) {
                    total += expense.amount
                }
                callback.onTotal(total)
            }

            override fun onEmptyData() {
                callback.onTotal(0.0f)
            }

            override fun onError(message: String) {
                callback.onTotal(0.0f)
            }
        })

    }

    /**
     * Holds a single listener; a new call replaces the earlier one.
     */
    fun setOnDataUpdatedListener(listener: ExpenseDataSource.DataUpdatedListener) {
        mListener = listener
    }

    // Makes sure a cache map exists for the batch; always reports it as available. Only a whole
    // batch's load calls it: a single item does not make a batch loaded.
    private fun isCacheAvailable(batchId: String): Boolean {
        if (mCachedExpenses == null) {
            mCachedExpenses = LinkedHashMap()
            mCachedExpenses!![batchId] = LinkedHashMap()
        } else if (mCachedExpenses!![batchId] == null) {
            mCachedExpenses!![batchId] = LinkedHashMap()
        }
        return true
    }
}

/*
 * Serves expense categories from an in-memory map keyed by category id, a local source and a
 * remote source, all behind the same data-source interface. A read first starts a remote fetch
 * whose results are handed straight to the caller and then mirrored into the local store and the
 * map. The same read also answers from the map if it is loaded and clean, otherwise from the local
 * source, and from the remote source only when the local one has nothing. Writes go to local, then
 * remote, then patch the map. One shared instance is handed out by the companion.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.models.ExpenseCategory

class ExpenseCategoriesRepository private constructor(
    private val mExpenseCategoriesRemoteDataSource:ExpenseCategoriesDataSource,
    private val mExpensesCategoriesLocalDataSource: ExpenseCategoriesDataSource
) : ExpenseCategoriesDataSource{

    /**
     * Null until the first refreshCache, which is why writes patch it through a safe call.
     */
    private var mCachedCategories:MutableMap<String, ExpenseCategory>?=null

    /**
     * Reset to false by refreshCache.
     */
    private var mCacheIsDirty = false

    override fun getAllCategories(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback) {
        // Runs before the cache check, so a caller can get the list twice: once from this remote
        // fetch and once from the cache or local path below.
        observeData(callback)

        // Respond immediately with cache if available and not dirty
        if(mCachedCategories != null && !mCacheIsDirty){
            // The copy keeps the caller's list apart from the live map; its order follows the
            // map's insertion order.
            callback.onCategoriesLoaded(ArrayList(mCachedCategories!!.values))
            return
        }

        // Query the local data source

            mExpensesCategoriesLocalDataSource.getAllCategories(object:ExpenseCategoriesDataSource.CategoriesLoadCallback{
                override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
                    refreshCache(categories)
                    callback.onCategoriesLoaded(categories)
                }

                override fun onCategoriesNotAvailable() {
                    // Falls back to remote only when local reports nothing.
                    getCategoriesFromRemoteSource(callback)
                }

            })
    }

    override fun saveCategory(category: ExpenseCategory) {
        mExpensesCategoriesLocalDataSource.saveCategory(category)
        mExpenseCategoriesRemoteDataSource.saveCategory(category)
        // Only a loaded cache is patched: one category is not the list.
        mCachedCategories?.put(category.id, category)
    }

    override fun updateCategory(category: ExpenseCategory) {
        mExpensesCategoriesLocalDataSource.updateCategory(category)
        mExpenseCategoriesRemoteDataSource.updateCategory(category)
        mCachedCategories?.put(category.id, category)
    }

    override fun deleteCategory(id: String) {
        mExpensesCategoriesLocalDataSource.deleteCategory(id)
        mExpenseCategoriesRemoteDataSource.deleteCategory(id)
        mCachedCategories?.remove(id)
    }

    override fun deleteAll() {
        mExpensesCategoriesLocalDataSource.deleteAll()
        mExpenseCategoriesRemoteDataSource.deleteAll()
        mCachedCategories?.clear()
    }

    override fun clearCache() {
    }

    override fun observeData(
        callback: ExpenseCategoriesDataSource.CategoriesLoadCallback,
        vararg referenceIds: String
    ) {
        mExpenseCategoriesRemoteDataSource.getAllCategories(object:ExpenseCategoriesDataSource.CategoriesLoadCallback{
            // The caller hears first; local and cache are overwritten afterwards.
            override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
                callback.onCategoriesLoaded(categories)
                refreshLocalDataSource(categories)
            }

            // A missing remote list yields no callback from this path.
            override fun onCategoriesNotAvailable() {}
        })    }

    private fun getCategoriesFromRemoteSource(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback){
        mExpenseCategoriesRemoteDataSource.getAllCategories(object:ExpenseCategoriesDataSource.CategoriesLoadCallback{
            override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
                // An empty remote list counts as not available and leaves the local store
                // untouched.
                if(!categories.isEmpty()){
                    refreshLocalDataSource(categories)
                    callback.onCategoriesLoaded(categories)
                }else{
                    callback.onCategoriesNotAvailable()
                }
            }

            override fun onCategoriesNotAvailable() {
                callback.onCategoriesNotAvailable()
            }

        })
    }

    /**
     * Entries are merged, not replaced: a map holding {a} refreshed with [b] ends as {a, b}, which
     * is why refreshLocalDataSource nulls the map first.
     */
    private fun refreshCache(categories: List<ExpenseCategory>){
        if(mCachedCategories==null)mCachedCategories= mutableMapOf()
        for(category in categories){
            mCachedCategories!![category.id]=category
        }
        mCacheIsDirty=false
    }

    private fun refreshLocalDataSource(categories: List<ExpenseCategory>){
        // The local store and the cache are wiped before refilling, so they end up holding exactly
        // the remote list.
        mCachedCategories = null
        mExpensesCategoriesLocalDataSource.deleteAll()
        for(category in categories){
            mExpensesCategoriesLocalDataSource.saveCategory(category)
        }
        refreshCache(categories)
    }

    companion object {
        private var INSTANCE: ExpenseCategoriesRepository? = null

        /**
         * The sources passed on the first call stick; arguments on later calls are ignored once
         * INSTANCE is set.
         */
        fun getInstance(
            expenseCategoriesRemoteDataSource:ExpenseCategoriesDataSource,
            expenseCategoriesLocalDataSource: ExpenseCategoriesDataSource
        )=INSTANCE?: ExpenseCategoriesRepository(expenseCategoriesRemoteDataSource, expenseCategoriesLocalDataSource)
            .also { INSTANCE =it }
    }
}

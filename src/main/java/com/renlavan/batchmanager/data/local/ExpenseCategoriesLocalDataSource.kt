/*
 * Keeps expense categories for the farm stored in preferences, reading and writing them through
 * ExpenseCategoryDao on the disk executor. Loads post their outcome to the main thread, while
 * saves, updates and deletes are queued without a callback. A single instance is shared through
 * getInstance.
 */
package com.renlavan.batchmanager.data.local

import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.local.dao.ExpenseCategoryDao
import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.utils.executors.AppExecutors

/**
 * The device's copy of the current farm's expense categories.
 */
class ExpenseCategoriesLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val mCategoryDao: ExpenseCategoryDao
) : ExpenseCategoriesDataSource {

    override fun getAllCategories(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback) {
        // The farm id is read on the calling thread when the request is made, so a farm switch
        // before the disk task runs does not change which farm is loaded.
        val farmId = PreferenceUtils.getFarmId()
        mAppExecutors.diskIO().execute {
            val list = mCategoryDao.listCategories(farmId)
            mAppExecutors.mainThread().execute {
                // A farm with no categories gives onCategoriesNotAvailable.
                if (list.isNotEmpty()) callback.onCategoriesLoaded(list) else callback.onCategoriesNotAvailable()
            }
        }
    }

    override fun saveCategory(category: ExpenseCategory) {
        mAppExecutors.diskIO().execute { mCategoryDao.insertCategory(category) }
    }

    override fun updateCategory(category: ExpenseCategory) {
        mAppExecutors.diskIO().execute { mCategoryDao.updateCategory(category) }
    }

    override fun deleteCategory(id: String) {
        // Deletes by id alone, whatever farm the category belongs to.
        mAppExecutors.diskIO().execute { mCategoryDao.deleteCategory(id) }
    }

    override fun deleteAll() {
        // As in getAllCategories, the farm is fixed at call time.
        val farmId = PreferenceUtils.getFarmId()
        mAppExecutors.diskIO().execute { mCategoryDao.deleteCategories(farmId) }
    }

    override fun clearCache() {
    }

    override fun observeData(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback, vararg referenceIds: String) {
    }

    companion object {
        @Volatile
        private var INSTANCE: ExpenseCategoriesLocalDataSource? = null

        fun getInstance(appExecutors: AppExecutors, categoryDao: ExpenseCategoryDao): ExpenseCategoriesLocalDataSource {
            if (INSTANCE == null) INSTANCE = ExpenseCategoriesLocalDataSource(appExecutors, categoryDao)
            return INSTANCE!!
        }
    }
}

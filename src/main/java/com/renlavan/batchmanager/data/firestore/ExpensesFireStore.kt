/*
 * Stores expenses and expense categories in three Firestore collections and reports reads through
 * the caller's callbacks once each query completes. Writes are by document id, and the code does
 * not wait for their results. Observing expenses attaches a live listener filtered by farm and
 * then starts a migration. The migration loads that farm's batches, fetches each batch's expenses
 * through getAll, and rewrites any expense that lacks a farmId by calling updateData.
 */
package com.renlavan.batchmanager.data.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.ExpenseDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

class ExpensesFireStore: ExpenseDataSource, ExpenseCategoriesDataSource {

    /**
     * Expense documents are addressed by Expense.id, and queries filter them on their batchId or
     * farmId fields.
     */
    private val db = FirebaseFirestore.getInstance().collection("expenses")
    private val categoryDb = FirebaseFirestore.getInstance().collection("expense_categories")
    private val batchDb = FirebaseFirestore.getInstance().collection("batches")


    /**
     * Results arrive asynchronously in the completion listener, so nothing is delivered by the
     * time this method returns.
     */
    override fun getAll(batchId: String, callback: BaseDataSource.DataLoadCallback<Expense>) {
        db.whereEqualTo("batchId", batchId).get().addOnCompleteListener { task->
            if (task.isSuccessful) {
                val data: ArrayList<Expense> = ArrayList()
                for (document in task.result!!) {
                    data.add(document.toObject(Expense::class.java))
                }

                // A successful query that matches nothing goes to onEmptyData, not to onDataLoaded
                // with an empty list.
                if(data.size > 0){
                    callback.onDataLoaded(data)
                }else{
                    callback.onEmptyData()
                }

            } else {
                // A failed query has no result to read.
                callback.onError("No Expenses were found")
            }
        }

    }

    override fun getOne(id: String, batchId: String, callback: BaseDataSource.DataItemCallback<Expense>) {
        db.document(id).get().addOnCompleteListener { task->
            if (task.isSuccessful) {
                // toObject yields null when no document exists at that id, which maps to
                // onDataItemNotAvailable; batchId plays no part in the lookup.
                val expense = task.result!!.toObject(Expense::class.java)
                if (expense != null) callback.onDataItemLoaded(expense) else callback.onDataItemNotAvailable()
            }else{
                callback.onError("Expense not found")
            }
        }
    }

    override fun saveData(data: Expense) {
        // set replaces the whole document at that id, so saveData and updateData write
        // identically.
        db.document(data.id).set(data)
    }

    override fun updateData(data: Expense) {
        db.document(data.id).set(data)
    }

    override fun deleteDataItem(item: Expense, batchId: String) {
        db.document(item.id).delete()
    }

    override fun deleteAllData(batchId: String) {

    }

    override fun deleteAll() {

    }

    override fun getTotalExpenses(batchId: String, callback: ExpenseDataSource.ExpenseTotalCallback) {

    }

    override fun getAllCategories(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback) {
        // The farm id is read from PreferenceUtils at call time; unlike getAll, an empty match
        // still reaches onCategoriesLoaded with an empty list.
        categoryDb.whereEqualTo("farmId", PreferenceUtils.getFarmId()).get().addOnCompleteListener{ task ->
            if (task.isSuccessful) {
                val data = ArrayList<ExpenseCategory>()
                for (document in task.result!!) {
                    data.add(document.toObject(ExpenseCategory::class.java))
                }
                callback.onCategoriesLoaded(data)
            } else {
                callback.onCategoriesNotAvailable()
            }
        }
    }

    override fun saveCategory(category: ExpenseCategory) {
        categoryDb.document(category.id).set(category)
    }

    override fun updateCategory(category: ExpenseCategory) {
        categoryDb.document(category.id).set(category)
    }

    override fun deleteCategory(id: String) {
        categoryDb.document(id).delete()
    }


    override fun observeData(callback: ExpenseCategoriesDataSource.CategoriesLoadCallback, vararg referenceIds: String) {
        // Categories belong to a farm: the first reference id is its id.
        categoryDb.whereEqualTo("farmId", referenceIds[0]).addSnapshotListener { snapshot, _ ->
            val data = ArrayList<ExpenseCategory>()
            // A listener error arrives with a null snapshot and produces no callback.
            if (snapshot != null) {
                for (document in snapshot) {
                    data.add(document.toObject(ExpenseCategory::class.java))
                }
                callback.onCategoriesLoaded(data)
            }
        }
    }

    override fun observeData(callback: BaseDataSource.DataLoadCallback<Expense>, vararg referenceIds: String) {
        // As with categories, the first reference id is taken as the farm id, so referenceIds must
        // not be empty.
        db.whereEqualTo("farmId", referenceIds[0]).addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                // Snapshots still carrying uncommitted local writes are skipped, so the callback
                // does not see those local edits, including the migration's own updates.
                if (!snapshot.metadata.hasPendingWrites()) {
                    val data = ArrayList<Expense>()
                    for (document in snapshot) {
                        data.add(document.toObject(Expense::class.java))
                    }
                    callback.onDataLoaded(data)
                }
            }
        }
        // The migration runs alongside the listener's first snapshot; once an expense gains a
        // matching farmId it enters this query and shows up in later snapshots.
        migrateExpenses(referenceIds[0])
    }

    // Gives expenses of every batch in the farm a farmId where they lack one
    private fun migrateExpenses(farmId: String){
        // If the batch query fails, nothing is migrated and no error is reported.
        batchDb.whereEqualTo("farmId", farmId).get().addOnCompleteListener { task->
            if (task.isSuccessful) {
                for (document in task.result!!) {
                    val batch = document.toObject(Batch::class.java)
                    updateExpenses(batch)
                }
            }
        }
    }

    private fun updateExpenses(batch: Batch) {
        // Reuses getAll per batch, so a batch without expenses lands in onEmptyData and is passed
        // over.
        getAll(batch.id, object : BaseDataSource.DataLoadCallback<Expense>{
            override fun onDataLoaded(data: List<Expense>) {
                for(expense in data){
                    // An expense counts as lacking a farm when farmId is null or empty; for
                    // example, with batch.farmId "f1", an expense with a null farmId is rewritten
                    // carrying "f1".
                    if(expense.farmId == null || expense.farmId == ""){
                        expense.farmId = batch.farmId
                        updateData(expense)
                    }
                }
            }

            override fun onEmptyData() {

            }

            override fun onError(message: String) {

            }

        })
    }

    override fun refreshData() {

    }

    override fun notifyDataChanged() {

    }

    override fun clearCache() {

    }
}

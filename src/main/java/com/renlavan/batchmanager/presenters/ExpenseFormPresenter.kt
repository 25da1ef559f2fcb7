/*
 * Drives a form that either adds a new expense to a batch or edits an existing one. A null
 * mExpenseId means new mode. In that case start only loads the categories and clears the inputs;
 * otherwise it also loads the stored expense into the fields. The load callback keeps the
 * expense's server id, and a later update sends it back. After an update, stopEditing returns the
 * form to new mode, and startEditing switches it back to an existing expense.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.ExpenseCategoriesDataSource
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.ExpenseCategory
import com.renlavan.batchmanager.data.repository.ExpenseCategoriesRepository
import com.renlavan.batchmanager.data.repository.ExpenseRepository
import com.renlavan.batchmanager.ui.ExpenseFormContract

class ExpenseFormPresenter(private val mBatchId: String,
    private var mExpenseId: String?,
    private val mExpenseRepository: ExpenseRepository,
    private val mCategoryRepository: ExpenseCategoriesRepository,
    private val mExpenseFormView: ExpenseFormContract.View
) : ExpenseFormContract.Presenter, BaseDataSource.DataItemCallback<Expense>, ExpenseCategoriesDataSource.CategoriesLoadCallback {

    /**
     * This holds the server id of the loaded expense and is passed to updateExpense. It stays 0
     * until onDataItemLoaded runs.
     */
    private var mServerId: Long = 0

    init {
        mExpenseFormView.setPresenter(this)
    }

    override fun start() {
        loadCategories()
        if (!isNew) {
            populate()
        } else if (mExpenseFormView.isActive){
            mExpenseFormView.clearInputs()
        }
    }

    /**
     * After a create, the inputs are cleared for the next entry. After an update, editing mode
     * ends, so the next save creates a new expense.
     */
    override fun save(date: String, category: String, description: String, amount: Float, batchId: String) {
        if (isNew) {
            createExpense(date, category, description, amount, batchId)
            mExpenseFormView.clearInputs()
        } else {
            updateExpense(date, category, description, amount, mServerId, batchId)
            stopEditing()
        }
    }

    override val isNew: Boolean
        get() = mExpenseId == null

    /**
     * This requires mExpenseId to be non-null; start calls it only when isNew is false.
     */
    override fun populate() {
        mExpenseRepository.getOne(mExpenseId!!, mBatchId, this)
    }

    override fun onDataItemLoaded(data: Expense) {
        mServerId = data.serverId
        if (mExpenseFormView.isActive) {
            mExpenseFormView.setDate(data.date)
            mExpenseFormView.setDescription(data.description)
            mExpenseFormView.setAmount(data.amount.toString())
            mExpenseFormView.setCategory(data.category)
        }
    }

    override fun onDataItemNotAvailable() {

    }

    override fun onError(message: String) {

    }

    private fun createExpense(date: String, category: String, description: String, amount: Float, batchId: String) {
        val expense = Expense(mBatchId, date, category, description, amount)
        mExpenseRepository.saveData(expense)
    }

    private fun updateExpense(date: String, category: String, description: String, amount: Float, serverId: Long, batchId: String) {
        // The expense is rebuilt with the current id and the remembered server id. The two
        // trailing fields are fixed at "normal" and 0.
        val expense = Expense(mExpenseId!!, mBatchId, date, category, description,
                amount, serverId, "normal", 0)
        mExpenseRepository.updateData(expense)
    }

    override fun startEditing(id: String) {
        // The id must be set before start so that isNew is false and start populates the fields.
        mExpenseId = id
        start()
        if (mExpenseFormView.isActive) {
            mExpenseFormView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        // The next entry in this form is a new expense.
        mExpenseId = null
        if (mExpenseFormView.isActive) {
            mExpenseFormView.toggleExpansion(false)
        }
    }

    private fun loadCategories() {
        mCategoryRepository.getAllCategories(this)
    }

    /**
     * Categories that arrive after the view has gone inactive are dropped.
     */
    override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
        if (mExpenseFormView.isActive) {
            mExpenseFormView.setCategories(categories)
        }
    }

    override fun onCategoriesNotAvailable() {

    }

}

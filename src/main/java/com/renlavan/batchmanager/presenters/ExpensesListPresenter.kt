/*
 * Presents one batch's expense list. It loads the expenses from the expense repository, groups
 * them into sections by date, and sends them to the view together with a formatted total.
 * Separately, it sets the view's permissions from the batch owner or from the user's role in the
 * batch. The init block registers the presenter as the repository's update listener, so every data
 * change reruns loadExpense without a spinner. Load results come back through this object's own
 * callback methods, and the view is touched only while it reports itself active.
 */
package com.renlavan.batchmanager.presenters

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.BatchDataSource
import com.renlavan.batchmanager.data.ExpenseDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchUser
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.repository.BatchRepository
import com.renlavan.batchmanager.data.repository.ExpenseRepository
import com.renlavan.batchmanager.ui.ExpensesListContract
import com.renlavan.batchmanager.utils.Currency

class ExpensesListPresenter internal constructor( private val mBatchId: String, private val mRepo: ExpenseRepository, private val mBatchRepo: BatchRepository,  private val mExpenseListView: ExpensesListContract.View) : ExpensesListContract.Presenter, ExpenseDataSource.DataUpdatedListener, BaseDataSource.DataLoadCallback<Expense> {

    init {
        mRepo.setOnDataUpdatedListener(this)
        mExpenseListView.setPresenter(this)
    }

    override fun start() {
        // Expenses load with a spinner and without a forced refresh. The permission lookup starts
        // right after and does not wait for the expense result.
        loadExpense(false, true)
        getUser(mBatchId)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }


    /**
     * forceUpdate makes the repository refresh before it reads. The result of getAll then arrives
     * through this presenter's callback methods, because the presenter passes itself as the
     * callback.
     */
    override fun loadExpense(forceUpdate: Boolean, showProgress: Boolean) {
        if (forceUpdate) {
            mRepo.refreshData()
        }
        if (showProgress && mExpenseListView.isActive) {
            mExpenseListView.showExpenseProgress(true)
        }
        mRepo.getAll(mBatchId, this)
    }

    override fun editExpense(expense: Expense) {
        if (mExpenseListView.isActive)
            mExpenseListView.showForm(expense.id)
    }

    /**
     * This only asks the view to confirm, passing DELETE_DELAY_TIME. Nothing is removed until
     * delete is called.
     */
    override fun deleteExpense(expense: Expense) {
        mExpenseListView.showConfirmDelete(expense, DELETE_DELAY_TIME)
    }

    override fun delete(expense: Expense) {
        mRepo.deleteDataItem(expense, mBatchId)
    }

    override fun getBatchId(): String {
        return mBatchId
    }

    /**
     * The repository calls this after a change. It reloads quietly, with no spinner and no forced
     * refresh.
     */
    override fun onDataUpdated() {
        loadExpense(false, false)
    }

    override fun onDataLoaded(data: List<Expense>) {
        if (!mExpenseListView.isActive)
            return

        if (data.isNotEmpty()) {
            mExpenseListView.showExpenseProgress(false)
            // Both arguments come from the same list, so every section key in the first has an
            // entry in the second. The total is fetched separately and shown when its callback
            // fires.
            mExpenseListView.showCategorisedExpenses(getSections(data), getSortedExpenses(data))
            mRepo.getTotalExpenses(mBatchId, object : ExpenseDataSource.ExpenseTotalCallback {
                override fun onTotal(total: Float) {
                    mExpenseListView.showTotalExpenses(Currency.format(total))
                }
            })
        } else {
            mExpenseListView.showNoExpenses()
        }
    }

    override fun onEmptyData() {
        if (mExpenseListView.isActive) {
            mExpenseListView.showExpenseProgress(false)
            mExpenseListView.showNoExpenses()
        }
    }

    override fun onError(message: String) {
        if (mExpenseListView.isActive) {
            mExpenseListView.showExpenseProgress(false)
            mExpenseListView.showLoadingExpenseError(message)
        }
    }

    /**
     * The LinkedHashMap keeps keys in the order getSections produces, and each value holds that
     * date's expenses. For example, expenses dated A, B, A give two keys, and A holds two items.
     */
    private fun getSortedExpenses(expenses: List<Expense>): HashMap<String, List<Expense>> {
        val sections = LinkedHashMap<String, List<Expense>>()
        val sectionsList = getSections(expenses)
        for (section in sectionsList) {
            sections[section] = getSectionData(expenses, section)
        }
        return sections
    }

    /**
     * Each distinct date string is kept once. Dates are compared as plain strings, so the
     * resulting order is chronological only if the date format sorts that way.
     */
    private fun getSections(expenses: List<Expense>): List<String> {
        val sections = ArrayList<String>()
        for (expense in expenses) {
            if (!sections.contains(expense.date)) {
                sections.add(expense.date)
            }
        }
        // Dates in descending order
        sections.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })
        return sections
    }

    /**
     * Expenses match on an exact string comparison of the date. The result is ordered by
     * description using String.compareTo, which is case-sensitive, so uppercase letters sort
     * before lowercase ones.
     */
    private fun getSectionData(expenses: List<Expense>, date: String): List<Expense> {
        val sectionExpenses = ArrayList<Expense>()
        for (expense in expenses) {
            if (expense.date == date) {
                sectionExpenses.add(expense)
            }
        }
        sectionExpenses.sortWith(Comparator { o1, o2 -> o1.description.compareTo(o2.description) })
        return sectionExpenses
    }

    /**
     * The batch creator, whose batch.userId equals the stored user id, gets "Admin" directly. Any
     * other user needs a second lookup of their BatchUser record, and that record's role is
     * applied. If the batch or the record is missing, or the lookup fails, no permissions are
     * applied.
     */
    private fun getUser(batchId: String) {
        mBatchRepo.getBatch(batchId, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                if (batch.userId == PreferenceUtils.getUserId()) {
                    mExpenseListView.applyPermissions("Admin")
                } else {
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(), object : BaseDataSource.DataItemCallback<BatchUser> {
                        override fun onDataItemLoaded(data: BatchUser) {
                            if (mExpenseListView.isActive)
                                mExpenseListView.applyPermissions(data.role)
                        }

                        override fun onDataItemNotAvailable() {

                        }

                        override fun onError(message: String) {

                        }
                    })
                }

            }

            override fun onDataNotAvailable() {

            }
        })
    }

    companion object {
        private const val DELETE_DELAY_TIME = 4000
    }

}

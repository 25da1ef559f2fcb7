/*
 * Expense records of a batch on BaseDataSource, plus getTotalExpenses, which reports a Float total
 * through ExpenseTotalCallback.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Expense

interface ExpenseDataSource : BaseDataSource<Expense> {
    fun getTotalExpenses(batchId: String, callback: ExpenseTotalCallback)

    interface ExpenseTotalCallback {
        fun onTotal(total: Float)
    }

    interface DataUpdatedListener {
        fun onDataUpdated()
    }
}

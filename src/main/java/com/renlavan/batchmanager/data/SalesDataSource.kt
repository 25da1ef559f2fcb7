/*
 * Sales records of a batch on BaseDataSource, plus getTotalSales, which reports a Float total
 * through OnTotalSales.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Sale

interface SalesDataSource : BaseDataSource<Sale> {
    fun getTotalSales(batchId: String, callback: OnTotalSales)

    interface OnTotalSales {
        fun onTotal(total: Float)
    }

    interface DataUpdatedListener {
        fun onDataUpdated()
    }
}

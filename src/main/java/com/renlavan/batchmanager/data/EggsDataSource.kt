/*
 * Egg records of a batch, with BaseDataSource's operations plus getTotalEggs, whose total comes
 * back as an EggCount through OnEggsTotal.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.Eggs

interface EggsDataSource : BaseDataSource<Eggs> {
    fun getTotalEggs(batchId: String, callback: OnEggsTotal)

    interface OnEggsTotal {
        fun onTotal(total: EggCount)
    }

    interface DataUpdatedListener {
        fun onDataUpdated()
    }
}

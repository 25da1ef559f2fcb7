/*
 * Death records of a batch, with BaseDataSource's operations plus getMortalityRate, which answers
 * with an Int through OnMortalityRate.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Death

interface DeathDataSource : BaseDataSource<Death> {
    fun getMortalityRate(batchId: String, callback: OnMortalityRate)

    interface OnMortalityRate {
        fun onMortalityLoaded(rate: Int)
    }

    interface DataUpdatedListener {
        fun onDataUpdated()
    }
}

/*
 * Maps Statistics to its lastFeedsTotal LiveData, not totalFeeds, and asserts the nullable input
 * is non-null.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelFeedsConsumption : Function<Statistics, LiveData<Float>> {
    override fun apply(input: Statistics?): LiveData<Float> {
        return input!!.lastFeedsTotal
    }
}

/*
 * Returns the totalFeeds LiveData of a non-null Statistics; lastFeedsTotal is a separate field,
 * chosen by BatchViewModelFeedsConsumption.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelTotalFeeds : Function<Statistics, LiveData<Float>> {
    override fun apply(input: Statistics): LiveData<Float> {
        return input.totalFeeds
    }

}

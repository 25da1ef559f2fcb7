/*
 * Returns the totalWater LiveData of a non-null Statistics directly, so no null assertion is
 * needed here.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelTotalWater : Function<Statistics, LiveData<Float>> {
    override fun apply(input: Statistics): LiveData<Float> {
        return input.totalWater
    }

}

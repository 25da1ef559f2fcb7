/*
 * Picks the avgWeight LiveData out of a Statistics object, and its LiveData result shape suits
 * Transformations.switchMap.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelAvgWeight : Function<Statistics, LiveData<Float>> {
    override fun apply(input: Statistics): LiveData<Float> {
        return input.avgWeight
    }
}

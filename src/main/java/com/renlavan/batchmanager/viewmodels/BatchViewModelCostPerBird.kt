/*
 * Exposes the costPerBird LiveData of a non-null Statistics unchanged, with no computation done
 * here.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelCostPerBird : Function<Statistics, LiveData<Float>> {
    override fun apply(input: Statistics): LiveData<Float> {
        return input.costPerBird
    }

}

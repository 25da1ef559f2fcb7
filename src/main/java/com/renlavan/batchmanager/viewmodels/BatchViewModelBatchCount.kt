/*
 * Returns the batchCount LiveData held by a Statistics, and BatchViewModelCount can then map each
 * emitted BatchCount to its remaining number.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.BatchCount
import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelBatchCount : Function<Statistics, LiveData<BatchCount>> {
    override fun apply(input: Statistics): LiveData<BatchCount> {
        return input.batchCount
    }
}

/*
 * Maps a BatchCount to its remaining field as a plain Int.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function

import com.renlavan.batchmanager.data.models.BatchCount

internal object BatchViewModelCount : Function<BatchCount, Int> {
    override fun apply(input: BatchCount): Int {
        return input.remaining
    }
}

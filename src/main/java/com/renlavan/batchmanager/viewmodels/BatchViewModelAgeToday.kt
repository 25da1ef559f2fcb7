/*
 * Maps a batch to its age in days via DateUtils.ageDaysFromDate, so the batch date must be
 * non-null or the assertion throws.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function

import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.utils.DateUtils

internal object BatchViewModelAgeToday : Function<Batch, Int> {
    override fun apply(batch: Batch): Int {
        return DateUtils.ageDaysFromDate(batch.date!!)
    }
}

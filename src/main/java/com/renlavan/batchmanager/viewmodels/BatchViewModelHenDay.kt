/*
 * Returns the henDay entry list LiveData of Statistics; a null input throws at the non-null
 * assertion instead of yielding empty data.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelHenDay : Function<Statistics, LiveData<List<EntryItem>>> {
    override fun apply(input: Statistics?): LiveData<List<EntryItem>> {
        return input!!.henDay
    }
}

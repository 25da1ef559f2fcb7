/*
 * Selects the eggs list LiveData from Statistics, following the same non-null-asserted pattern as
 * the other list selectors here.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelEggs : Function<Statistics, LiveData<List<EntryItem>>> {
    override fun apply(input: Statistics?): LiveData<List<EntryItem>> {
        return input!!.eggs
    }

}

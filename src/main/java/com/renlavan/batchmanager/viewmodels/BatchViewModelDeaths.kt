/*
 * Hands back the deaths entry list LiveData from Statistics; the input is asserted non-null, so
 * callers must not pass null.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelDeaths: Function<Statistics, LiveData<List<EntryItem>>> {
    override fun apply(input: Statistics?): LiveData<List<EntryItem>> {
        return input!!.deaths
    }

}

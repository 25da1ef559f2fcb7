/*
 * Maps a Statistics value to its weight entry list LiveData through the Function interface. The !!
 * makes a null input throw NullPointerException.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelWeight : Function<Statistics, LiveData<List<EntryItem>>> {
    override fun apply(input: Statistics?): LiveData<List<EntryItem>> {
        return input!!.weight
    }

}

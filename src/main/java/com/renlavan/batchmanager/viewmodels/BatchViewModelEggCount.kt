/*
 * Returns the eggCount LiveData of Statistics; a null input fails at the non-null assertion rather
 * than producing empty data.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelEggCount : Function<Statistics, LiveData<EggCount>> {
    override fun apply(input: Statistics?): LiveData<EggCount> {
        return input!!.eggCount
    }

}

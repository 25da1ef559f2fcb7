/*
 * Maps a Statistics value to its lastWaterTotal LiveData through the Function interface. The !!
 * makes a null input throw.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelWaterConsumption : Function<Statistics, LiveData<Float>> {
    override fun apply(input: Statistics?): LiveData<Float>? {
        return input!!.lastWaterTotal
    }

}

/*
 * Returns the weightUniformityData LiveData from Statistics; the parameter is nullable in the
 * signature but is asserted non-null, so a null input throws NullPointerException.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics
import com.renlavan.batchmanager.data.models.UniformityData

internal object BatchViewModelBodyWeightUniformityData : Function<Statistics, LiveData<List<UniformityData>?>> {
    override fun apply(input: Statistics?): LiveData<List<UniformityData>?> {
        return input!!.weightUniformityData
    }
}

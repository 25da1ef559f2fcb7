/*
 * Maps Statistics to its sold LiveData of Int; a null input throws NullPointerException.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import com.renlavan.batchmanager.data.models.Statistics

internal object BatchViewModelSold : Function<Statistics, LiveData<Int>> {
    override fun apply(input: Statistics?): LiveData<Int> {
        return input!!.sold
    }
}

/*
 * Returns true when the list has more than 45 items (46 gives true, 45 false), and a null list
 * throws.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.arch.core.util.Function

internal object BatchViewModelIsWeek : Function<List<Int>?, Boolean> {
    override fun apply(input: List<Int>?): Boolean {
        return input!!.size > 45
    }
}

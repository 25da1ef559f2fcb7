/*
 * Immutable value holder of two integers; data-class equality compares week and count.
 */
package com.renlavan.batchmanager.data.models.stats

data class WeeklyEggs(
    val week: Int,
    val count:Int
)

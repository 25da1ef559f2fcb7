/*
 * Holds an integer day count with two floats; equality compares all three.
 */
package com.renlavan.batchmanager.data.models.stats

data class WeeklyWeight(
    val days: Int,
    val aveWeight:Float,
    val aveWeightGain: Float
)

/*
 * Holds an integer day count with two floats; equality compares all three.
 */
package com.renlavan.batchmanager.data.models.stats

data class WeeklyWater(
    val days: Int,
    val waterPerBird:Float,
    val totalWater:Float
)

/*
 * Holds an integer day count with two floats; equality compares all three.
 */
package com.renlavan.batchmanager.data.models.stats

data class WeeklyFeeds(
    val days: Int,
    val totalFeeds:Float,
    val feedsPerBird: Float
)

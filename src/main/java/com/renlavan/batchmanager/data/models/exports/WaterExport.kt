/*
 * Immutable value holder pairing a date string with count and total floats.
 */
package com.renlavan.batchmanager.data.models.exports

data class WaterExport(
    val date: String,
    val count: Float,
    val total: Float
)

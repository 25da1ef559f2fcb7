/*
 * Immutable value holder pairing a date string with count, total and gpb floats.
 */
package com.renlavan.batchmanager.data.models.exports

data class FeedsExport(
    val date: String,
    val count: Float,
    val total: Float,
    val gpb: Float
)

/*
 * Immutable value holder pairing a date string with one average float value.
 */
package com.renlavan.batchmanager.data.models.exports

data class WeightExport(
    val date:String,
    val avg:Float
)

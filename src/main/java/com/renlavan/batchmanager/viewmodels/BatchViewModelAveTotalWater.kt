/*
 * Same scaling for water: a null total counts as 0 and a null divisor as 1.
 */
package com.renlavan.batchmanager.viewmodels

internal suspend fun aveTotalWater(objects: List<Any?>): Float {
    val totalWater: Float = objects[0] as Float? ?: 0f
    return totalWater / (objects[1] as Int? ?: 1) * 1000
}

/*
 * Divides the weight in objects[1] by the age in objects[0], e.g. 700/35 = 20, and returns 0
 * unless both are positive.
 */
package com.renlavan.batchmanager.viewmodels

internal suspend fun avgDailyGain(objects: List<Any?>): Float {
    val avgWeightVal: Float = objects[1] as Float? ?: 0f
    val ageVal: Int = objects[0] as Int? ?: 0
    return if (avgWeightVal > 0 && ageVal > 0)
        (avgWeightVal / ageVal)
    else
        0F
}

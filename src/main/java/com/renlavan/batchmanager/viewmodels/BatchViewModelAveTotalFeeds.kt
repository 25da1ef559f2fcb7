/*
 * Divides the Float total in objects[0] by the Int in objects[1], then multiplies by 1000: 2.5
 * over 10 gives 250.
 */
package com.renlavan.batchmanager.viewmodels

internal suspend fun aveTotalFeeds(objects: List<Any?>): Float {
    val totalFeeds: Float = objects[0] as Float? ?: 0f
    return totalFeeds / (objects[1] as Int? ?: 1) * 1000
}

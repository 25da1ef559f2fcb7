/*
 * Returns 0 unless the feeds total and avgWeight are both positive and a BatchCount is present.
 */
package com.renlavan.batchmanager.viewmodels

import com.renlavan.batchmanager.data.models.BatchCount

internal suspend fun feedConversion(objects: List<Any?>): Float {
    val totalFeeds: Float = objects[0] as Float? ?: 0f
    val avgWeight: Float = objects[1] as Float? ?: 0f
    val batchCount: BatchCount? = objects[2] as BatchCount?

    return if (totalFeeds > 0 && avgWeight > 0 && batchCount != null)
        // The weight is divided by 1000 before multiplying by the remaining birds: 900 /
        // (1500/1000 * 400) = 1.5.
        totalFeeds / (((avgWeight / 1000) * batchCount.remaining))
    else
        0F
}

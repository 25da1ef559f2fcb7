package com.renlavan.batchmanager.data.models

import com.renlavan.batchmanager.utils.DateUtils
import java.util.UUID

const val TABLE_WATER = "water"

// this data class is used to store data for a water
data class Water(
    val id: String = UUID.randomUUID().toString(),
    val batchId: String = "0",
    val date: String = "",
    val quantity: Float = 0f,
    val batchCount: Int = 0,
    val status: String = "normal",
    val latsModified: Long = 0,
    val createdAt: String = DateUtils.now()
) {

    /**
     * Float divided by Int stays Float, so 50 over 200 gives 0.25; a zero batchCount gives
     * Infinity, or NaN when quantity is also 0.
     */
    val average: Float
        get() {
            //divide the quantity by the batch count
            return quantity / batchCount
        }
}

package com.renlavan.batchmanager.data.models

import java.util.UUID

const val TABLE_WEIGHT = "weight"

// this data class is used to store data for weight
data class Weight(
    val id: String = UUID.randomUUID().toString(),
    val batchId: String = "0",
    val weight: Float = 0f,
    val date: String = "",
    val batchCount: Int = 0,
    val status: String = "normal",
    val lastModified: Long = 0
) {
    /**
     * Weight 300 over batchCount 150 gives 2.0; the default batchCount of 0 yields Infinity or NaN
     * rather than throwing.
     */
    val average: Float
        get() {
            //divide the weight by the batch count
            return weight / batchCount
        }
}

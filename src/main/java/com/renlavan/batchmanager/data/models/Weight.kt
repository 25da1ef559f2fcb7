package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

const val TABLE_WEIGHT = "weight"

// this data class is used to store data for weight
@Entity(tableName = TABLE_WEIGHT)
data class Weight(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "0",
    var weight: Float = 0f,
    var date: String = "",
    var batchCount: Int = 0,
    var status: String = "normal",
    var lastModified: Long = 0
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

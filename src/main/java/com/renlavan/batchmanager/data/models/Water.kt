package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renlavan.batchmanager.utils.DateUtils
import java.util.UUID

const val TABLE_WATER = "water"

// this data class is used to store data for a water
@Entity(tableName = TABLE_WATER)
data class Water(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "0",
    var date: String = "",
    var quantity: Float = 0f,
    var batchCount: Int = 0,
    var status: String = "normal",
    var latsModified: Long = 0,
    var createdAt: String = DateUtils.now()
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

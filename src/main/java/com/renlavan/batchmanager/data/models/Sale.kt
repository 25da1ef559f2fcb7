package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents a sale of a farm or of one of its batches
@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var farmId: String? = null,
    var batchName: String = "",
    var date: String = "",
    var item: String = "",
    var rate: Float = 0f,
    var quantity: Int = 0,
    var customer: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * Rate times quantity.
     */
    val totalAmount: Float
        get() = rate * quantity
}

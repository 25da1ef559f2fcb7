package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents a feeding record of the older form (item and quantity)
@Entity(tableName = "old_feeds")
data class Feeding(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    var quantity: Float = 0f,
    var item: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    @Ignore
    constructor(batchId: String, date: String, quantity: Float, item: String) :
            this(UUID.randomUUID().toString(), batchId, date, quantity, item)
}

package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renlavan.batchmanager.utils.DateUtils
import java.util.UUID

// this data class is used to store data for feeds
@Entity(tableName = "feeds")
data class Feeds(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "0",
    var date: String = "",
    var quantity: Float = 0f,
    var feedType: String = "",
    var batchCount: Int = 0,
    var status: String? = "normal",
    var createdAt: String = DateUtils.today(),
    var lastModified: String = DateUtils.today()
) {

    val average: Float
        get() {
            //divide the quantity by the batch count
            return quantity / batchCount
        }
}

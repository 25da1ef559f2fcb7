/*
 * Room entity for the deaths table. The statistics queries sum count per date for the chart and
 * join comment into the export's cause.
 */
package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents the birds that died on a day
@Entity(tableName = "deaths")
data class Death(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var date: String = "",
    var count: Int = 0,
    var comment: String = "",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * Draws a fresh UUID; serverId, status and lastModified keep their defaults of 0, "normal" and
     * 0.
     */
    @Ignore
    constructor(batchId: String, date: String, count: Int, comment: String) :
            this(UUID.randomUUID().toString(), batchId, date, count, comment)
}

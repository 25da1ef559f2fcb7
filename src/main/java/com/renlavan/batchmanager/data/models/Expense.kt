/*
 * Room entity for the expenses table. Only the primary constructor can set farmId; both secondary
 * constructors pass null for it. The statistics queries skip rows whose status is 'deleted' when
 * summing amount.
 */
package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents an expense of a farm or of one of its batches
@Entity(tableName = "expenses")
data class Expense(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var farmId: String? = null,
    var date: String = "",
    var category: String = "",
    var description: String = "",
    var amount: Float = 0f,
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
) {
    /**
     * Mirrors the primary constructor without farmId.
     */
    @Ignore
    constructor(
        id: String, batchId: String, date: String, category: String, description: String,
        amount: Float, serverId: Long, status: String, lastModified: Long
    ) : this(id, batchId, null, date, category, description, amount, serverId, status, lastModified)

    /**
     * Uses a fresh UUID and a null farmId; serverId, status and lastModified keep the primary's
     * defaults of 0, "normal" and 0.
     */
    @Ignore
    constructor(batchId: String, date: String, category: String, description: String, amount: Float) :
            this(UUID.randomUUID().toString(), batchId, null, date, category, description, amount)
}

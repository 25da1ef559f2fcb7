/*
 * A Room row in the expense_categories table that names one expense category of a farm. The
 * primary key is a random UUID string, and serverId defaults to 0.
 */
package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents an expense category of a farm
@Entity(tableName = "expense_categories")
data class ExpenseCategory(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var serverId: Long = 0,
    var farmId: String = ""
) {
    /**
     * Room ignores this constructor and builds rows through the primary one. Each call draws a
     * fresh random UUID as the id.
     */
    @Ignore
    constructor(name: String, serverId: Long, farmId: String) :
            this(UUID.randomUUID().toString(), name, serverId, farmId)
}

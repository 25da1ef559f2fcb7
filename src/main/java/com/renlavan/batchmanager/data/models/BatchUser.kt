/*
 * Room entity tying one user to one batch under a role, with every field defaulted so it can be
 * built without arguments.
 */
package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents a user's role on a batch
@Entity(tableName = "batch_users")
data class BatchUser(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var userId: String = "",
    var name: String = "",
    var role: String = "",
    var extra: String = "",
    var addedBy: String = "",
    var date: String = ""
) {
    companion object {
        /**
         * Nothing in this class checks role against these names.
         */
        val ROLES = arrayOf("Owner", "Admin", "Worker", "Guest")
    }
}

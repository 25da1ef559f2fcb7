package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents one vaccination of a vaccination schedule
@Entity(tableName = "vaccinations")
data class Vaccination(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var scheduleId: String = "",
    var age: Int = 0,
    var thenEvery: String = "",
    var infection: String = "",
    var vaccine: String = "",
    var method: String = "",
    var recurrent: Boolean = false,
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0
)

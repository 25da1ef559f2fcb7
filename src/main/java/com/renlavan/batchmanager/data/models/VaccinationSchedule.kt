package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

// this data class represents a vaccination schedule of a farm
@Entity(tableName = "vaccination_schedules")
data class VaccinationSchedule(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var userId: String = "",
    var title: String = "",
    var description: String = "",
    var publicity: String = "private",
    var serverId: Long = 0,
    var status: String = "normal",
    var lastModified: Long = 0,
    var farmId: String = ""
)

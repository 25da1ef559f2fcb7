package com.renlavan.batchmanager.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

// this data class marks a vaccination of a schedule as done for a batch
@Entity(tableName = "vaccination_checks")
data class VaccinationCheck(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var scheduleId: String = "",
    var vaccinationId: String = "",
    var vaccinated: Int = 0,
    var refColor: String = "normal",
    var refTime: Long = 0
)

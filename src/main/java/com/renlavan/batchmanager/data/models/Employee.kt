package com.renlavan.batchmanager.data.models

import java.util.UUID

// this data class represents a worker of a farm
data class Employee(
    var id: String = UUID.randomUUID().toString(),
    var farmId: String = ""
)

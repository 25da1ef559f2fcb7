package com.renlavan.batchmanager.data.models

// this data class represents one entry of a farm's activity log
data class ActivityLog(
    var id: String = "",
    var action: String = "",
    var description: String = "",
    var user: String? = null,
    var batchId: String? = null,
    var time: String = "",
    var batchName: String = "",
    var farmId: String = ""
)

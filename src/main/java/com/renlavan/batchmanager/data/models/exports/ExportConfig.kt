/*
 * Mutable settings naming the batch an export covers.
 */
package com.renlavan.batchmanager.data.models.exports

data class ExportConfig(
    var batchId: String = "",
    var batchName: String = ""
)

package com.renlavan.batchmanager.data

import androidx.lifecycle.LiveData
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Statistics
import com.renlavan.batchmanager.data.models.exports.ExportConfig
import com.renlavan.batchmanager.data.models.exports.ExportData

/**
 * The batch, its statistics and its export data, read from the stored records.
 */
interface StatisticsDataSource {
    fun getBatch(batchId: String): LiveData<Batch>
    fun getStatistics(batchId: String): Statistics
    fun getExportData(config: ExportConfig, onFinish: (ExportData) -> Unit, onError: (String) -> Unit)
}

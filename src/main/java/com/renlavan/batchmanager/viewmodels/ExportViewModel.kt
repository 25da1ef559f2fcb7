/*
 * Exports statistics for the configured batch to a spreadsheet file. It first fetches ExportData
 * from the StatisticsDataSource, then writes it with Excel on a background thread and reports the
 * outcome on the UI thread. isExporting, exposed through exportRunning, turns true when export
 * starts and false after the write. After a write, exportFilePath holds the written file, or null
 * if the write failed.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renlavan.batchmanager.data.StatisticsDataSource
import com.renlavan.batchmanager.data.models.exports.ExportConfig
import com.renlavan.batchmanager.data.models.exports.ExportData
import com.renlavan.batchmanager.utils.Excel

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ExportViewModel(val repository: StatisticsDataSource) : ViewModel() {
    private val isExporting = MutableLiveData<Boolean>()
    private val exportData = MutableLiveData<ExportData>()
    var exportFilePath = MutableLiveData<File>()
    val exportConfig = MutableLiveData<ExportConfig>()

    val exportRunning:LiveData<Boolean>
        get() = isExporting

    fun setExportConfig(data: ExportConfig?) {
        exportConfig.value = data
    }

    fun setBatchId(batchId: String) {
        // Keeps the other config fields when a config exists. Otherwise it creates a config that
        // holds only the batch id.
        exportConfig.value = exportConfig.value?.copy(batchId = batchId)
            ?: ExportConfig(batchId = batchId)
    }

    fun export(filePath: File, onFinish: () -> Unit, onError:(msg: String) ->Unit) {
        exportFilePath.value = filePath
        isExporting.value = true
        // A config must be set before export is called, or the !! throws.
        repository.getExportData(exportConfig.value!!, { data ->
            exportData.value = data
            doAsync {
                val file = writeToFile(data, filePath)

                uiThread {
                    isExporting.value = false
                    exportFilePath.value = file
                    if(file != null) onFinish()
                    else onError("Export failed!")
                }
            }
        }, onError)
    }

    private fun writeToFile(exportData: ExportData, filePath: File): File? {
        // The path must have a parent directory, and mkdir creates only that one level.
        val dir = filePath.absoluteFile.parentFile!!
        if (!dir.exists()) dir.mkdir()
        try {
            // Any exception is printed and turned into null, which export reports as "Export
            // failed!".
            return Excel(filePath.path).write(exportData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}

/*
 * Declares the queries behind a batch statistics view, each keyed by a batch id. Single counts and
 * totals come back as LiveData<Int> or LiveData<Float>, per-entry series as
 * LiveData<List<EntryItem>>, and the batch itself and its batch and egg counts as their own
 * models. Export alone works through callbacks instead of LiveData.
 */
package com.renlavan.batchmanager.ui

import androidx.lifecycle.LiveData
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchCount
import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.exports.ExportConfig
import com.renlavan.batchmanager.data.models.exports.ExportData

/**
 * Internal, so implementations and callers must live in the same module.
 */
internal interface StatisticsContract {

    fun getBatch(batchId:String): LiveData<Batch>

    fun getBatchCount(batchId:String): LiveData<BatchCount>
    fun getEggCount(batchID:String): LiveData<EggCount>

    fun getCount(batchId:String): LiveData<Int>
    fun mortality(batchId:String): LiveData<Int>

    fun getSold(batchId:String): LiveData<Int>
    fun getLastFeedsTotal(batchId:String): LiveData<Float>
    fun getLastWaterTotal(batchId:String): LiveData<Float>
    fun getEggsPercentage(batchId:String): LiveData<Float>



    fun totalExpenses(batchId:String): LiveData<Float>
    fun totalWater(batchId:String): LiveData<Float>
    fun totalFeeds(batchId:String): LiveData<Float>
    fun totalSales(batchId:String): LiveData<Float>
    fun averageWeight(batchId:String): LiveData<Float>
    fun costPerBird(batchId:String): LiveData<Float>



    fun deaths(batchId:String): LiveData<List<EntryItem>>
    fun sales(batchId:String): LiveData<List<EntryItem>>

    fun dailyFeeding(batchId: String): LiveData<List<EntryItem>>
    fun dailyExpenses(batchID: String): LiveData<List<EntryItem>>
    fun dailyWater(batchId: String): LiveData<List<EntryItem>>
    fun dailyAverageWeight(batchId: String): LiveData<List<EntryItem>>
    fun dailyEggs(batchId: String): LiveData<List<EntryItem>>
    fun dailyHenDay(batchId: String): LiveData<List<EntryItem>>

    /**
     * Reports its outcome only through the two callbacks, ExportData on success and a message
     * string on error, so the caller must handle both paths.
     */
    fun getExportData(config: ExportConfig, onFinish: (ExportData) -> Unit, onError: (String) -> Unit)


}

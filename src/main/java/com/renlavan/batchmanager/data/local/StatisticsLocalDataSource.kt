/*
 * Exposes a batch's figures as Room LiveData queries and builds an export snapshot of its records.
 * getStatistics bundles these queries into one Statistics object without reading anything; each
 * query runs only once its LiveData is observed. getCount and mortality derive single numbers from
 * the batch-count query. getExportData reads eagerly on the disk executor and answers through two
 * lambdas on the main thread.
 */
package com.renlavan.batchmanager.data.local

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.renlavan.batchmanager.data.StatisticsDataSource
import com.renlavan.batchmanager.data.local.dao.StatisticsDao
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchCount
import com.renlavan.batchmanager.data.models.EggCount
import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.Statistics
import com.renlavan.batchmanager.data.models.UniformityData
import com.renlavan.batchmanager.data.models.exports.ExportConfig
import com.renlavan.batchmanager.data.models.exports.ExportData
import com.renlavan.batchmanager.ui.StatisticsContract
import com.renlavan.batchmanager.utils.executors.AppExecutors

/**
 * The statistics of a batch, read from the records stored on the device. Every figure is a Room
 * query, so it follows the records as they are added, changed or removed.
 */
internal class StatisticsLocalDataSource private constructor(
    private val mAppExecutors: AppExecutors,
    private val mStatisticsDao: StatisticsDao
) : StatisticsDataSource, StatisticsContract {

    /**
     * Returns the DAO's LiveData directly; no executor is needed because Room runs LiveData
     * queries off the main thread while they are observed.
     */
    override fun getBatch(batchId: String): LiveData<Batch> = mStatisticsDao.getBatch(batchId)

    /**
     * Cheap to call on the main thread: every field is a LiveData that does nothing until
     * observed, so a screen that never watches, say, water pays nothing for that query.
     */
    override fun getStatistics(batchId: String): Statistics = Statistics(
        batchCount = getBatchCount(batchId),
        sold = getSold(batchId),
        totalExpenditure = totalExpenses(batchId),
        totalSales = totalSales(batchId),
        costPerBird = costPerBird(batchId),
        totalFeeds = totalFeeds(batchId),
        totalWater = totalWater(batchId),
        eggCount = getEggCount(batchId),
        sales = sales(batchId),
        expenses = dailyExpenses(batchId),
        eggs = dailyEggs(batchId),
        henDay = dailyHenDay(batchId),
        deaths = deaths(batchId),
        feeding = dailyFeeding(batchId),
        water = dailyWater(batchId),
        weight = dailyAverageWeight(batchId),
        avgWeight = averageWeight(batchId),
        lastWaterTotal = getLastWaterTotal(batchId),
        lastFeedsTotal = getLastFeedsTotal(batchId),
        eggsPercentage = getEggsPercentage(batchId),
        bodyWeightUniformityData = weightUniformity(batchId)
    )

    /**
     * This is the shared source for getCount and mortality. Each call asks the DAO again, so those
     * two run separate queries.
     */
    override fun getBatchCount(batchId: String): LiveData<BatchCount> = mStatisticsDao.getBatchCount(batchId)

    override fun getEggCount(batchID: String): LiveData<EggCount> = mStatisticsDao.getEggCount(batchID)

    /**
     * A null BatchCount, as when no row matches, maps to 0 rather than passing null on.
     */
    override fun getCount(batchId: String): LiveData<Int> = Transformations.map(getBatchCount(batchId)) { it?.remaining ?: 0 }

    /**
     * Reads the same source as getCount but takes the dead field; null also maps to 0.
     */
    override fun mortality(batchId: String): LiveData<Int> = Transformations.map(getBatchCount(batchId)) { it?.dead ?: 0 }

    override fun getSold(batchId: String): LiveData<Int> = mStatisticsDao.getSold(batchId)

    override fun getLastFeedsTotal(batchId: String): LiveData<Float> = mStatisticsDao.getLastFeedsTotal(batchId)

    override fun getLastWaterTotal(batchId: String): LiveData<Float> = mStatisticsDao.getLastWaterTotal(batchId)

    override fun getEggsPercentage(batchId: String): LiveData<Float> = mStatisticsDao.getEggsPercentage(batchId)

    override fun totalExpenses(batchId: String): LiveData<Float> = mStatisticsDao.totalExpenses(batchId)

    override fun totalWater(batchId: String): LiveData<Float> = mStatisticsDao.totalWater(batchId)

    override fun totalFeeds(batchId: String): LiveData<Float> = mStatisticsDao.totalFeeds(batchId)

    override fun totalSales(batchId: String): LiveData<Float> = mStatisticsDao.totalSales(batchId)

    override fun averageWeight(batchId: String): LiveData<Float> = mStatisticsDao.averageWeight(batchId)

    override fun costPerBird(batchId: String): LiveData<Float> = mStatisticsDao.costPerBird(batchId)

    override fun deaths(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.deaths(batchId)

    override fun sales(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.sales(batchId)

    override fun dailyFeeding(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.dailyFeeding(batchId)

    override fun dailyExpenses(batchID: String): LiveData<List<EntryItem>> = mStatisticsDao.dailyExpenses(batchID)

    override fun dailyWater(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.dailyWater(batchId)

    override fun dailyAverageWeight(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.dailyAverageWeight(batchId)

    override fun dailyEggs(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.dailyEggs(batchId)

    override fun dailyHenDay(batchId: String): LiveData<List<EntryItem>> = mStatisticsDao.dailyHenDay(batchId)

    /**
     * Has no override, so it is reached on this class, as getStatistics does; the list itself may
     * be null.
     */
    fun weightUniformity(batchId: String): LiveData<List<UniformityData>?> = mStatisticsDao.weightUniformity(batchId)

    /**
     * Reads the batch and its records on the disk executor; the answer comes on the main thread.
     */
    override fun getExportData(config: ExportConfig, onFinish: (ExportData) -> Unit, onError: (String) -> Unit) {
        // Every DAO call inside is a blocking read, so the whole build stays on the disk executor.
        mAppExecutors.diskIO().execute {
            val batchId = config.batchId
            val batch = mStatisticsDao.findBatch(batchId)
            // With no batch row, none of the record queries runs and data stays null, which leads
            // to onError.
            val data = batch?.let {
                ExportData(
                    deaths = mStatisticsDao.deathExports(batchId),
                    feeds = mStatisticsDao.feedsExports(batchId),
                    weight = mStatisticsDao.weightExports(batchId),
                    water = mStatisticsDao.waterExports(batchId),
                    expenses = mStatisticsDao.expenses(batchId),
                    sales = mStatisticsDao.saleList(batchId),
                    eggs = mStatisticsDao.eggsExports(batchId),
                    batch = it
                )
            }
            mAppExecutors.mainThread().execute {
                // Exactly one of the two lambdas runs, and it runs on the main thread.
                if (data != null) onFinish(data) else onError("Batch not found")
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: StatisticsLocalDataSource? = null

        fun getInstance(appExecutors: AppExecutors, statisticsDao: StatisticsDao): StatisticsLocalDataSource {
            // The first call's executors and DAO are kept for every later caller.
            if (INSTANCE == null) INSTANCE = StatisticsLocalDataSource(appExecutors, statisticsDao)
            return INSTANCE!!
        }
    }
}

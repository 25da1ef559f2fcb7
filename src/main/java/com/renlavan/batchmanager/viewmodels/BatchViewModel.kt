/*
 * Turns a batch id into live figures and chart series for one batch. setBatchId feeds batchId,
 * which switches to the stored batch. Loading that batch caches its birth date, closing date,
 * quantity and type, creates a new Exports, posts the day and week timelines, and then asks the
 * data source for the batch's statistics. Each statistic is exposed through its own switchMap on
 * stats, and the private helpers rebuild the daily and weekly series from raw entries. Those
 * helpers read the cached dates and type, so batchStats must set them before any statistics
 * arrive, and each daily series is also written into the current Exports under its own key.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.renlavan.batchmanager.data.StatisticsDataSource
import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.BatchCount
import com.renlavan.batchmanager.data.models.EntryItem
import com.renlavan.batchmanager.data.models.Statistics
import com.renlavan.batchmanager.data.models.UniformityData
import com.renlavan.batchmanager.data.models.exports.Exports
import com.renlavan.batchmanager.utils.DateUtils
import com.renlavan.batchmanager.utils.Standards
import com.renlavan.batchmanager.utils.TransformationX
import kotlin.math.sqrt

class BatchViewModel(
    private val statisticsDataSource: StatisticsDataSource,
) : ViewModel() {

    /**
     * Written only by setBatchId; batch and everything derived from it follow this id.
     */
    private val batchId = MutableLiveData<String>()
    /**
     * Replaced on each batch load, so it holds only the series computed since the current batch
     * was loaded.
     */
    private var exports: Exports? = null
    /**
     * Birth date of the last loaded batch; every timeline and entry age is measured from it.
     */
    private var dob = ""
    /**
     * A batch with no close date runs up to today.
     */
    private var closingDate = DateUtils.today()
    private var doc = 0
    /**
     * Holds "Layers" until a batch loads; read by isLaying, the target maps and every timeline
     * helper.
     */
    private var batchType = "Layers"

    val days = MutableLiveData<List<Int>>()
    val weeks = MutableLiveData<List<Int>>()

    /**
     * Week view is chosen once the timeline passes 45 days: 45 days give false, 46 give true.
     */
    val isWeek = Transformations.map(days) { it.size > 45 }
    /**
     * batchType is read when days changes, and batchStats sets it before posting days, so the
     * current type applies: 140 days of a "Layers" batch give true, and any length of a "Broilers"
     * batch gives false.
     */
    val isLaying = Transformations.map(days) { it.size >= 140 && batchType != "Broilers" }

    val batch = Transformations.switchMap(batchId) { statisticsDataSource.getBatch(it) }

    // Loads the batch details, rebuilds the timelines and then fetches the batch statistics.
    private val batchStats: LiveData<Statistics> = TransformationX(arrayOf<LiveData<*>>(batch)) {
        // The cast to Batch? lets a missing batch end the chain with null; date!! throws if a
        // loaded batch has no date.
        val batch = it[0] as Batch? ?: return@TransformationX null
        exports = Exports(batch)
        dob = batch.date!!
        closingDate = batch.closeDate ?: DateUtils.today()
        doc = batch.quantity
        batchType = batch.type
        // Both timelines are posted, so observers receive them later on the main thread, after the
        // fields above already hold the new batch.
        days.postValue(DateUtils.getDailyTimeline(dob, closingDate, batch.type))
        weeks.postValue(DateUtils.getWeeklyTimeline(dob, closingDate, batch.type))
        statisticsDataSource.getStatistics(batch.id)
    }
    // A deleted batch (null) gives no statistics: the figures keep their last values.
    private val stats = MediatorLiveData<Statistics>().apply { addSource(batchStats) { stats -> stats?.let { value = it } } }

    /**
     * Age in days from the birth date to today, or null while there is no batch; avgDailyGain
     * pairs it with avgWeight.
     */
    private val ageToday = Transformations.map(batch) { it?.let { DateUtils.ageDaysFromDate(it.date!!) } }

    val batchCount = Transformations.switchMap(stats) { it.batchCount }

    @Deprecated("Use batchCount instead")
    val count = Transformations.map(batchCount) { it?.remaining }
    val sold = Transformations.switchMap(stats) { it.sold }
    val totalExpenditure = Transformations.switchMap(stats) { it.totalExpenditure }
    val totalSales = Transformations.switchMap(stats) { it.totalSales }
    val costPerBird = Transformations.switchMap(stats) { it.costPerBird }
    val totalFeeds = Transformations.switchMap(stats) { it.totalFeeds }
    val totalWater = Transformations.switchMap(stats) { it.totalWater }
    /**
     * Pairs total feeds with the remaining bird count from count; aveTotalWater below pairs total
     * water with the same count.
     */
    val aveTotalFeeds: TransformationX<Float> = TransformationX(arrayOf<LiveData<*>>(totalFeeds, count)) {
        aveTotalFeeds(it)
    }
    val aveTotalWater: TransformationX<Float> = TransformationX(arrayOf<LiveData<*>>(totalWater, count)) {
        aveTotalWater(it)
    }
    val eggCount = Transformations.switchMap(stats) { it.eggCount }
    val sales = Transformations.switchMap(stats) { it.sales }
    val expenses = Transformations.switchMap(stats) { it.expenses }

    private val eggs = Transformations.switchMap(stats) { it.eggs }
    private val henDay = Transformations.switchMap(stats) { it.henDay }
    private val deaths = Transformations.switchMap(stats) { it.deaths }
    private val feeding = Transformations.switchMap(stats) { it.feeding }
    private val water = Transformations.switchMap(stats) { it.water }
    private val weight = Transformations.switchMap(stats) { it.weight }
    val avgWeight = Transformations.switchMap(stats) { it.avgWeight }
    val avgDailyGain: TransformationX<Float> = TransformationX(arrayOf<LiveData<*>>(ageToday, avgWeight)) {
        avgDailyGain(it)
    }
    val waterConsumption = Transformations.switchMap(stats) { it.lastWaterTotal }
    /**
     * Feed conversion is total feed over the weight of the remaining flock. For example, 500 feed,
     * an average of 2000 gm and 200 birds give 1.25.
     */
    val feedConversion: TransformationX<Float> =
        TransformationX(arrayOf<LiveData<*>>(totalFeeds, avgWeight, batchCount)) {
            feedConversion(it)
        }
    private val bodyWeightUniformityData = Transformations.switchMap(stats) { it.bodyWeightUniformityData }
    val weightUniformity: TransformationX<Double> =
        TransformationX(arrayOf<LiveData<*>>(bodyWeightUniformityData)) {
            // The cast assumes the source emits a list of UniformityData; getUniformity reads only
            // its first record.
            getUniformity(it[0] as List<UniformityData>)
        }
    val feedsConsumption = Transformations.switchMap(stats) { it.lastFeedsTotal }
    val eggsPercentage = Transformations.switchMap(stats) { it.eggsPercentage }


    /**
     * Each new deaths list rebuilds the whole map and replaces the "deaths" entry of the current
     * export.
     */
    val dailyDeaths: LiveData<Map<Int, Float>> = Transformations.map(deaths) {
        getDailyValues(it).also { dailyValues ->
            exports?.sortedData?.put("deaths", dailyValues)
        }
    }

    val dailyFeeds: LiveData<Map<Int, Float>> = Transformations.map(feeding) {
        getDailyValues(it).also { dailyValues ->
            exports?.sortedData?.put("feeds", dailyValues)
        }
    }

    /**
     * One target per timeline age, looked up with the batch type current when days changes; actual
     * entries play no part.
     */
    val dailyFeedsTarget: LiveData<Map<Int, Float>> = Transformations.map(days) {
        hashMapOf<Int, Float>().also { map ->
            it.forEach { age ->
                map[age] = Standards.getDailyFeedsTarget(age, batchType)
            }
        }
    }

    val dailyWater: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(water)) {
        getDailyValues(it[0] as List<EntryItem>).also { dailyValues ->
            exports?.sortedData?.put("water", dailyValues)
        }
    }

    val dailyWeight: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(weight)) {
        getDailyValues(it[0] as List<EntryItem>).also { dailyValues ->
            exports?.sortedData?.put("weight", dailyValues)
        }
    }

    val dailyWeightTarget: LiveData<Map<Int, Float>> = Transformations.map(days) {
        hashMapOf<Int, Float>().also { map ->
            it.forEach { age ->
                map[age] = Standards.getDailyWeightTarget(age, batchType)
            }
        }
    }

    val dailyEggs: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(eggs)) {
        getDailyValues(it[0] as List<EntryItem>).also { dailyValues ->
            exports?.sortedData?.put("eggs", dailyValues)
        }
    }

    val dailyHenDay: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(henDay)) {
        getDailyValues(it[0] as List<EntryItem>).also { dailyValues ->
            exports?.sortedData?.put("hen_day", dailyValues)
        }
    }

    /**
     * Running total of dailyDeaths, so it updates whenever the daily map is rebuilt.
     */
    val dailyCumDeaths = Transformations.map(dailyDeaths) {
        getCumulativeValues(dailyValues = it).also { dailyValues ->
            exports?.sortedData?.put("cum_deaths", dailyValues)
        }
    }

    /**
     * Gains are measured between weighed days only; unweighed days stay 0 in dailyWeight.
     */
    val dailyWeightGain = Transformations.map(dailyWeight) {
        getWeightGain(weightData = it).also { dailyValues ->
            exports?.sortedData?.put("weight_gain", dailyValues)
        }
    }

    val dailyCumFeeds = Transformations.map(dailyFeeds) {
        getCumulativeValues(dailyValues = it).also { dailyValues ->
            exports?.sortedData?.put("cum_feeds", dailyValues)
        }
    }

    val dailyCumEggs = Transformations.map(dailyEggs) {
        getCumulativeValues(dailyValues = it).also { dailyValues ->
            exports?.sortedData?.put("cum_eggs", dailyValues)
        }
    }

    val dailyCumWater = Transformations.map(dailyWater) {
        getCumulativeValues(dailyValues = it).also { dailyValues ->
            exports?.sortedData?.put("cum_water", dailyValues)
        }
    }

    /**
     * Feeds, water and hen-day are averaged within each week, while deaths and eggs are summed and
     * weight takes the week's last entry.
     */
    val weeklyFeeds: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(feeding)) {
        getWeeklyAverageValues(it[0] as List<EntryItem>)
    }

    val weeklyWater: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(water)) {
        getWeeklyAverageValues(it[0] as List<EntryItem>)
    }

    val weeklyWeight: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(weight)) {
        getWeeklyWeight(it[0] as List<EntryItem>)
    }

    val weeklyDeaths: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(deaths)) {
        getWeeklyTotalValues(weeklyValues = it[0] as List<EntryItem>)
    }

    val weeklyEggs: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(eggs)) {
        getWeeklyTotalValues(weeklyValues = it[0] as List<EntryItem>)
    }

    val weeklyHenDay: TransformationX<Map<Int, Float>> = TransformationX(arrayOf<LiveData<*>>(henDay)) {
        getWeeklyAverageValues(it[0] as List<EntryItem>)
    }

    /**
     * Running total of the weekly averages, not of the weekly sums.
     */
    val cumWeeklyFeeds = Transformations.map(weeklyFeeds) {
        getCumulativeValues(dailyValues = it)
    }

    val cumWeeklyWater = Transformations.map(weeklyWater) {
        getCumulativeValues(dailyValues = it)
    }

    val weeklyWeightGain = Transformations.map(weeklyWeight) {
        getWeightGain(weightData = it)
    }

    /**
     * postValue may be called from any thread; the batch switch happens when the value reaches the
     * main thread, and if several ids are posted before then, only the last is delivered.
     */
    fun setBatchId(id: String) {
        batchId.postValue(id)
    }

    /**
     * For each day of the timeline, takes the first entry whose age in days matches; days with no
     * entry get 0. Entries at day 3 with y 5 then 7 give map[3] = 5. Every day scans the whole
     * list, and entries outside the timeline are dropped.
     */
    private fun getDailyValues(dailyData: List<EntryItem>): Map<Int, Float> {
        val dailyValues = hashMapOf<Int, Float>()
        DateUtils.getDailyTimeline(dob, closingDate, batchType).forEach { age ->
            val entryValues = arrayListOf<EntryItem>()
            dailyData.forEach {
                if (DateUtils.ageDaysFromDate(dob, it.x) == age) {
                    entryValues.add(it)
                }
            }
            dailyValues[age] = if (entryValues.isEmpty()) 0f else entryValues[0].y
        }
        return dailyValues
    }

    /**
     * Averages the entries falling in each week of the timeline: entries 10, 20 and 30 in week 2
     * give map[2] = 20.
     */
    private fun getWeeklyAverageValues(weeklyData: List<EntryItem>): Map<Int, Float> {
        val dailyValues = hashMapOf<Int, Float>()
        DateUtils.getWeeklyTimeline(dob, closingDate, batchType).forEach { age ->
            var entryValues = 0f
            var count = 0
            weeklyData.forEach {
                entryValues += if (DateUtils.ageWeeksFromDate(dob, it.x) == age) {
                    count++
                    it.y
                } else {
                    0f
                }
            }
            // Only a positive sum is divided, so a week with no entries (count 0) gives 0 rather
            // than dividing by zero, and so does a week whose entries sum to 0 or less.
            dailyValues[age] = if (entryValues > 0) entryValues.div(count) else 0f
        }
        return dailyValues
    }

    /**
     * Adds up every entry falling in each week; weeks with no entries get 0, and entries 2 and 3
     * in week 4 give map[4] = 5.
     */
    private fun getWeeklyTotalValues(weeklyValues: List<EntryItem>): Map<Int, Float> {
        val dailyValues = hashMapOf<Int, Float>()
        DateUtils.getWeeklyTimeline(dob, closingDate, batchType).forEach { age ->
            var entryValues = 0f
            weeklyValues.forEach {
                entryValues += if (DateUtils.ageWeeksFromDate(dob, it.x) == age) it.y else 0f
            }
            dailyValues[age] = entryValues
        }
        return dailyValues
    }

    /**
     * Adds each value to the sum of those iterated before it, so the totals follow the input map's
     * iteration order: days 1, 2 and 3 with values 2, 3 and 0 give 2, 5 and 5.
     */
    private fun getCumulativeValues(dailyValues: Map<Int, Float>): Map<Int, Float> {
        val cumDailyValues = hashMapOf<Int, Float>()
        var prevValue = 0f
        dailyValues.forEach {
            cumDailyValues[it.key] = it.value + prevValue
            prevValue += it.value
        }
        return cumDailyValues
    }

    /**
     * The first entry's gain is its full value because the previous value starts at 0. Weights 100
     * and 150 give gains 100 and 50. A day or week with no weighing (0) has no gain, and the next
     * weighing gains on the last one: 100, 0 and 150 give 100, 0 and 50.
     */
    private fun getWeightGain(weightData: Map<Int, Float>): Map<Int, Float> {
        val dailyValues = hashMapOf<Int, Float>()
        var prevValue = 0f
        weightData.forEach {
            dailyValues[it.key] = if (it.value > 0) it.value - prevValue else 0f
            if (it.value > 0) prevValue = it.value
        }
        return dailyValues
    }

    /**
     * Takes the last matching entry in list order for each week: entries 800 then 900 in week 3
     * give map[3] = 900, and weeks with no entry get 0.
     */
    private fun getWeeklyWeight(weeklyData: List<EntryItem>): Map<Int, Float> {
        val dailyValues = hashMapOf<Int, Float>()
        DateUtils.getWeeklyTimeline(dob, closingDate, batchType).forEach { age ->
            val entryValues = arrayListOf<EntryItem>()
            weeklyData.forEach {
                if (DateUtils.ageWeeksFromDate(dob, it.x) == age) {
                    entryValues.add(it)
                }
            }
            dailyValues[age] = if (entryValues.isEmpty()) 0f else entryValues[entryValues.size - 1].y
        }
        return dailyValues
    }

    private fun getUniformity(uniformityData: List<UniformityData>): Double {
        val data = uniformityData.takeIf { it.isNotEmpty() }?.let {
            it[0].data.split(",").map { value -> value.toDouble() }
        } ?: return 0.0
        return data.takeIf { it.isNotEmpty() }?.run {
            calculateUniformity(data)
        } ?: 0.0
    }

    // Uniformity as a percentage: 100 minus the coefficient of variation.
    private fun calculateUniformity(numArray: List<Double>): Double {
        val sum = numArray.sum()
        val mean = sum / numArray.size
        var squaredDeviations = 0.0
        for (num in numArray) {
            squaredDeviations += Math.pow(num - mean, 2.0)
        }

        // Divides by the count rather than count minus one, so this is the population deviation.
        // Weights 90 and 110 give mean 100, squared deviations 200, deviation 10, coefficient 0.1
        // and uniformity 90.
        val standardDeviation = sqrt(squaredDeviations / numArray.size)
        val coefficientVariation = standardDeviation / mean
        // If every value is 0, the mean is 0 and 0 divided by 0 makes the result NaN.
        return (1 - coefficientVariation) * 100
    }
}

/*
 * Holds per-metric series for one batch, keyed by the companion constants, and maps day numbers to
 * dates.
 */
package com.renlavan.batchmanager.data.models.exports

import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.utils.DateUtils

data class Exports(
    val batch: Batch,
    val sortedData: MutableMap<String, Map<Int, Float>> = HashMap(),
    val isLaying: Boolean = false
) {

    /**
     * Rebuilt on each access: every day number from the daily timeline, which depends on batch
     * type, is paired with its date counted from the batch start; a null start date throws.
     */
    val days: Map<Int, String> get() {
        val days = HashMap<Int, String>()
        DateUtils.getDailyTimeline(
            batch.date!!,
            batch.closeDate,
            batch.type
        ).forEach {
            days[it!!] = DateUtils.simpleDateFromAgeDays(batch.date ?: "", it)
        }
        return days
    }

    /**
     * String keys under which sortedData stores each metric's series.
     */
    companion object {
        const val CUM_WATER = "cum_water"
        const val CUM_DEATHS = "cum_deaths"
        const val CUM_EGGS = "cum_eggs"
        const val CUM_FEEDS = "cum_feeds"
        const val DEATHS: String = "deaths"
        const val FEEDS: String = "feeds"
        const val WEIGHT_GAIN = "weight_gain"
        const val EGGS = "eggs"
        const val WEIGHT = "weight"
        const val TOTAL_FEEDS = "total_feeds"
        const val TOTAL_WATER = "total_water"
        const val WATER = "water"
        const val HEN_DAY = "hen_day"
    }

}

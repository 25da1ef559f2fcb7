/*
 * Collects a batch's export records and derives the batch's age from its timeline. Every derived
 * value goes through timeline, which DateUtils rebuilds on each access, so a null batch or batch
 * date makes them throw.
 */
package com.renlavan.batchmanager.data.models.exports

import com.renlavan.batchmanager.data.models.Batch
import com.renlavan.batchmanager.data.models.Expense
import com.renlavan.batchmanager.data.models.Sale
import com.renlavan.batchmanager.utils.DateUtils

data class ExportData(
    val deaths: List<DeathExport> = ArrayList(),
    val feeds: List<FeedsExport> = ArrayList(),
    val weight: List<WeightExport> = ArrayList(),
    val water: List<WaterExport> = ArrayList(),
    val expenses: List<Expense> = ArrayList(),
    val sales: List<Sale> = ArrayList(),
    val eggs: List<EggsExport> = ArrayList(),
    val batch: Batch? = null
) {


    /**
     * Two timeline keys are left out of the count, so five keys give three weeks.
     */
    private val weeks: Int
        get() = timeline.keys.size - 2

    /**
     * Full weeks times seven, plus the days listed for the last week; three weeks with four days
     * gives 25, and a missing week adds -1.
     */
    val lastDay get() = (weeks * 7) + (lastWeek?.size ?: -1)

    val isLaying
        get() = batch?.type == "Layers" && weeks >= 20

    private val timeline: Map<Int, List<Int>>
        get() = DateUtils.getTimeLine(
            batch?.date!!,
            batch?.closeDate
        )

    private val lastWeek: List<Int>?
        get() = timeline[weeks]

    val layingDay: Int
        get() = 140
}

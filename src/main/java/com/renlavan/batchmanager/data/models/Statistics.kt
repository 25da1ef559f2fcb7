/*
 * Bundles the figures and series of one batch as separate LiveData streams, so a screen can
 * observe each one on its own. Nothing here computes a value; every stream is supplied when the
 * object is built.
 */
package com.renlavan.batchmanager.data.models

import androidx.lifecycle.LiveData

// the figures and series of a batch shown by the statistics screens
data class Statistics(
    val batchCount: LiveData<BatchCount>,
    val sold: LiveData<Int>,
    val totalExpenditure: LiveData<Float>,
    val totalSales: LiveData<Float>,
    val costPerBird: LiveData<Float>,
    val totalFeeds: LiveData<Float>,
    val totalWater: LiveData<Float>,
    val eggCount: LiveData<EggCount>,
    val sales: LiveData<List<EntryItem>>,
    val expenses: LiveData<List<EntryItem>>,
    val eggs: LiveData<List<EntryItem>>,
    val henDay: LiveData<List<EntryItem>>,
    val deaths: LiveData<List<EntryItem>>,
    val feeding: LiveData<List<EntryItem>>,
    val water: LiveData<List<EntryItem>>,
    val weight: LiveData<List<EntryItem>>,
    val avgWeight: LiveData<Float>,
    val lastWaterTotal: LiveData<Float>,
    val lastFeedsTotal: LiveData<Float>,
    val eggsPercentage: LiveData<Float>,
    val bodyWeightUniformityData: LiveData<List<UniformityData>?>
) {
    /**
     * Another name for bodyWeightUniformityData: it returns the same LiveData object, so observers
     * of either one see the same values, null included.
     */
    val weightUniformityData: LiveData<List<UniformityData>?>
        get() = bodyWeightUniformityData
}

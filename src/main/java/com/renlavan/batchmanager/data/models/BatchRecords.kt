/*
 * Collects lists for batches, feeds, water, weight, mortality and eggs; only batches can be
 * swapped, the others are filled in place.
 */
package com.renlavan.batchmanager.data.models

// the records entered today for the batches
class BatchRecords {
    var batches: List<Batch> = ArrayList()
    val feeds: MutableList<Feeds> = ArrayList()
    val water: MutableList<Water> = ArrayList()
    val weight: MutableList<Weight> = ArrayList()
    val mortality: MutableList<Death> = ArrayList()
    val eggs: MutableList<Eggs> = ArrayList()
}

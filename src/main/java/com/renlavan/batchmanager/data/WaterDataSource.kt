/*
 * Declares create, update, list, get and delete for water records. Each operation reports
 * completion through a plain Kotlin lambda rather than BaseDataSource callbacks.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Water

interface WaterDataSource {
    fun createWater(water: Water, onSuccess: (Water) -> Unit)
    fun updateWater(water: Water, onSuccess: (Water) -> Unit)
    fun listWaters(batchId: String, onSuccess: (waters: List<Water>) -> Unit)
    fun getWater(id: String, onSuccess: (Water) -> Unit)
    fun deleteWater(water: Water, onSuccess: () -> Unit)
}

/*
 * Declares create, update, list, get and delete for weight records, with listing scoped to one
 * batch. Results come back through Kotlin lambdas.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Weight

interface WeightDataSource {
    fun createWeight(weight: Weight, onSuccess: (Weight) -> Unit)
    fun updateWeight(weight: Weight, onSuccess: (Weight) -> Unit)
    fun listWeights(batchId: String, onSuccess: (weights: List<Weight>) -> Unit)
    fun getWeight(id: String, onSuccess: (Weight) -> Unit)
    fun deleteWeight(weight: Weight, onSuccess: () -> Unit)
}

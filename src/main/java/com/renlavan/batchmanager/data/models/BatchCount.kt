package com.renlavan.batchmanager.data.models

// birds remaining and dead in a batch
data class BatchCount(val remaining: Int, val dead: Int, val mortalityRate: Float)

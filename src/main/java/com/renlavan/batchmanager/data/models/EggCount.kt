package com.renlavan.batchmanager.data.models

// total and damaged eggs of a batch
data class EggCount(val total: Float, val damage: Float)

package com.renlavan.batchmanager.data.models

// total and damaged eggs of a batch
data class EggCount(val total: Int, val damage: Int)

package com.renlavan.batchmanager.data.models

// one point of a chart: the date and its value
data class EntryItem(val x: String, val y: Float)

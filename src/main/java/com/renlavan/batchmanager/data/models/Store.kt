package com.renlavan.batchmanager.data.models

/**
 * Table name for stores; createdAt is text, lastModified a Long.
 */
const val TABLE_STORES = "stores"

// this data class represents a store in the app
data class Store(
    val id: String,
    val farmId: String,
    val name: String,
    val type: String,
    val createdAt: String,
    val lastModified: Long
)

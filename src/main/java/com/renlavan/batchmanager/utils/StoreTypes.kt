/*
 * Names three store types as fixed string keys for medics, eggs and feeds.
 */
package com.renlavan.batchmanager.utils

object StoreTypes {
    const val TYPE_MEDICS = "medics_store"
    const val TYPE_EGGS = "eggs_store"
    const val TYPE_FEEDS = "feeds_store"
}

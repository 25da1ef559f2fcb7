/*
 * Creates, reads, lists, updates and deletes Feeds entries; listOldFeeds lists a batch's Feeding
 * records instead, and deleteFeeds signals completion through a lambda that takes no argument.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Feeds

/**
 * Results arrive through the onSuccess lambdas, not return values.
 */
interface FeedsDataSource {
    fun createFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit)
    fun getFeeds(id: String, onSuccess: (Feeds) -> Unit)
    fun listFeeds(batchId: String, onSuccess: (List<Feeds>) -> Unit)
    fun listOldFeeds(batchId: String, onSuccess: (List<Feeding>) -> Unit)
    fun updateFeeds(feeds: Feeds, onSuccess: (Feeds) -> Unit)
    fun deleteFeeds(feeds: Feeds, onSuccess: () -> Unit)
}

/*
 * Outcome callbacks that Sync.syncAll posts on the main thread.
 */
package com.renlavan.batchmanager.data.sync

interface SyncListener {
    fun onSuccess()
    fun onFail()
}

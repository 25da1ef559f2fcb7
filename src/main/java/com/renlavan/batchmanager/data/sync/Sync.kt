package com.renlavan.batchmanager.data.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.renlavan.batchmanager.data.local.AppDatabase
import com.renlavan.batchmanager.data.local.BatchLocalDataSource
import com.renlavan.batchmanager.data.local.ExpenseLocalDataSource
import com.renlavan.batchmanager.data.local.SalesLocalSource
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.data.utils.ApiUtils
import com.renlavan.batchmanager.utils.executors.AppExecutors
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Sends a Syncable's pending rows to the backend and feeds the answer back into it. Round trips
 * run one at a time on Sync's own thread, so callers may ask from any thread.
 */
class Sync private constructor() {

    private val executor = Executors.newSingleThreadExecutor()
    private var listener: SyncListener? = null

    fun setListener(listener: SyncListener): Sync {
        this.listener = listener
        return this
    }

    /**
     * Syncs every local store the app keeps in step with the backend, one after the other, and
     * ends in the listener's onSuccess when all went through, else in onFail (on the main thread).
     */
    fun syncAll(context: Context) {
        val syncables = syncables(context)
        executor.execute {
            val done = syncables.all { exchange(it, true) }
            Handler(Looper.getMainLooper()).post { if (done) listener?.onSuccess() else listener?.onFail() }
        }
    }

    fun sync(syncable: Syncable<*>) {
        sync(syncable, true)
    }

    /**
     * notify tells whether the Syncable's repository is told after the answer is stored.
     */
    fun sync(syncable: Syncable<*>, notify: Boolean) {
        executor.execute { exchange(syncable, notify) }
    }

    private fun exchange(syncable: Syncable<*>, notify: Boolean): Boolean {
        return try {
            val gson = Gson()
            val request = JSONObject()
                .put("userId", PreferenceUtils.getUserId())
                .put("lastServerId", syncable.lastServerId)
                .put("new", JSONArray(gson.toJson(syncable.new)))
                .put("updated", JSONArray(gson.toJson(syncable.updated)))
                .put("trash", JSONArray(gson.toJson(syncable.trash)))
            val answer = JSONObject(endPoints().sync(syncable.table, request.toString()).execute().body()
                ?: throw IOException("No answer from the server"))
            if (answer.getBoolean("error")) throw IOException(answer.getString("message"))

            // The server ids of our new rows come first, so the rows from others never clash with them.
            val data = answer.getJSONObject("data")
            syncable.handleSynced(data.getJSONArray("synced"))
            syncable.handleUpdates(data.getJSONArray("updates"))
            syncable.handleNewData(data.getJSONArray("newData"))
            syncable.handleModified(data.getJSONArray("modified"))
            val trash = data.getJSONArray("trash")
            syncable.handleTrash(Array(trash.length()) { trash.getString(it) })
            if (notify) syncable.notifyRepository()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun endPoints() = ApiUtils.getEndPoints(SyncEndPoints::class.java) as SyncEndPoints

    /**
     * The local stores that implement Syncable, through their own factories: the same instances
     * the repositories use, over the app's database.
     */
    private fun syncables(context: Context): List<Syncable<*>> {
        val database = AppDatabase.getInstance(context)
        val executors = AppExecutors()
        return listOf(
            BatchLocalDataSource.getInstance(executors, database.batchDao()),
            ExpenseLocalDataSource.getInstance(executors, database.expenseDao()),
            SalesLocalSource.getInstance(executors, database.salesDao())
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: Sync? = null

        fun getInstance(): Sync {
            if (INSTANCE == null) {
                synchronized(Sync::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = Sync()
                    }
                }
            }
            return INSTANCE as Sync
        }
    }
}

package com.renlavan.batchmanager.data.utils

import com.renlavan.batchmanager.data.ActivityLogDataSource
import com.renlavan.batchmanager.data.firestore.LogsFirestore
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.renlavan.batchmanager.utils.DateUtils
import java.util.UUID

object Logger {

    const val ACTION_CLOSED = "closed"
    const val ACTION_CREATED = "created"
    const val ACTION_COMPLETED = "completed"
    const val ACTION_ADDED = "added"
    const val ACTION_REMOVED = "removed"
    const val ACTION_UNCOMPLETED = "uncompleted"
    const val ACTION_UPDATED = "updated"
    const val ACTION_DELETED = "deleted"
    private var fireStore: LogsFirestore? = null

    private fun dataSource(): LogsFirestore {
        // Created on first use and reused for every later call.
        if (fireStore == null) {
            fireStore = LogsFirestore()
        }
        return fireStore as LogsFirestore
    }

    private var logs = mutableListOf<ActivityLog>()

    // The farm whose log is shown; its listener alone fills the list.
    private var shownFarmId = ""

    fun log(logRef: String?, action: String, description: String) {
        // Each entry gets a fresh random id, the stored user and the current time; logRef (the
        // batch id) may be null.
        val log = ActivityLog(
            id = UUID.randomUUID().toString(),
            action = action,
            description = description,
            user = PreferenceUtils.user,
            batchId = logRef,
            time = DateUtils.now()
        )
        dataSource().log(log)
    }

    fun getLogs(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        shownFarmId = farmId
        dataSource().setListener(farmId, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(l: List<ActivityLog>, newCount: Int) {
                // Listeners stay registered: one left from a farm shown before is ignored.
                if (farmId != shownFarmId) return
                // Replaces the cached list, so any pages added by loadMore are dropped.
                logs = l.toMutableList()
                callBack.onLoad(logs, newCount)
            }

            override fun onError(message: String) {
            }
        })
    }

    fun listen(farmId: String, callBack: ActivityLogDataSource.LogsCallBack) {
        dataSource().setListener(farmId, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(l: List<ActivityLog>, newCount: Int) {
                logs = l.toMutableList()
                callBack.onLoad(logs, newCount)
            }

            override fun onError(message: String) {
            }

        })
    }

    fun loadMore(farmId: String, lastDate: String, callBack: ActivityLogDataSource.LogsCallBack) {
        dataSource().loadMore(farmId, lastDate, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(l: List<ActivityLog>, newCount: Int) {
                // Appends to the list cached by the last getLogs or listen call, and the callback
                // gets the whole combined list, not just this page. The page starts at the last
                // time shown, so logs of that same second already shown are left out.
                logs.addAll(l.filterNot { it in logs })
                callBack.onLoad(logs, newCount)
            }

            override fun onError(message: String) {
                callBack.onError(message)
            }

        })
    }
}

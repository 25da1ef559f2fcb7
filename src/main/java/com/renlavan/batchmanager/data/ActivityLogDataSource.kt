/*
 * Records and reads a farm's activity log: log takes one entry, and the three readers, each keyed
 * by farm id, answer through LogsCallBack with entries and a count, or an error.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.ActivityLog

interface ActivityLogDataSource {
    fun log(log: ActivityLog)
    fun getLogs(farmId: String, callBack: LogsCallBack)
    fun setListener(farmId: String, callBack: LogsCallBack)
    fun loadMore(farmId: String, lastDate: String, callBack: LogsCallBack)

    interface LogsCallBack {
        fun onLoad(logs: List<ActivityLog>, newCount: Int)
        fun onError(message: String)
    }
}

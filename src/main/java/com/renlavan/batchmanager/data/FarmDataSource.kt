/*
 * Declares farm storage along with each farm's employees and log. setCurrency, the single-farm
 * calls and the employee changes answer through FarmCallback with the farm or a failure message;
 * getFarms and observeFarms answer with a list through FarmListCallback. getEmployees reuses
 * BaseDataSource.DataLoadCallback, and log and refresh take no callback.
 */
package com.renlavan.batchmanager.data

import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.models.Employee
import com.renlavan.batchmanager.data.models.Farm

interface FarmDataSource {
    fun setCurrency(farmId: String, currency: String, callback: FarmCallback)
    fun getFarms(userId: String, callbacks: FarmListCallback)
    fun getFarm(id: String, callback: FarmCallback)
    fun createFarm(farm: Farm, callBack: FarmCallback)
    fun updateFarm(farm: Farm, callBack: FarmCallback)
    fun deleteFarm(farm: Farm, callBack: FarmCallback)
    fun addEmployee(employee: Employee, callback: FarmCallback)
    fun removeEmployee(employee: Employee, callback: FarmCallback)
    fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>)
    fun log(log: ActivityLog)
    /**
     * referenceIds is a vararg, so callers may pass none, one or several ids.
     */
    fun observeFarms(callback: FarmListCallback, vararg referenceIds: String)
    fun refresh()

    interface FarmCallback {
        fun onLoad(farm: Farm)
        fun onFail(message: String)
    }

    interface FarmListCallback {
        fun onLoad(farms: List<Farm>)
        fun onFail(message: String)
    }
}

/*
 * Mirrors the water source for Weight rows: each insert, insertAll, update, deleteWeight and
 * deleteAllWeight call runs its WeightDao write on the diskIO() executor. listWeight and
 * getWeightById return the dao's LiveData without using the executors. The four writes that take
 * onFinish post it to mainThread() only after the dao call finishes.
 */
package com.renlavan.batchmanager.data.local

import androidx.lifecycle.LiveData
import com.renlavan.batchmanager.data.local.dao.WeightDao
import com.renlavan.batchmanager.data.models.Weight
import com.renlavan.batchmanager.utils.executors.AppExecutors

class WeightLocalDataSource(val dao:WeightDao, val executors: AppExecutors){
    fun insert(weight: Weight, onFinish:()->Unit){
        // The callback is queued inside the diskIO task so it runs after dao.insert; an exception
        // there skips it.
        executors.diskIO().execute {
            dao.insert(weight)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun insertAll(weights: List<Weight>, onFinish:()->Unit){
        executors.diskIO().execute {
            dao.insertAll(weights)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun update(weight: Weight, onFinish:()->Unit){
        executors.diskIO().execute {
            dao.update(weight)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    /**
     * Not dispatched to diskIO(); when the query runs is left to the dao's LiveData.
     */
    fun listWeight(batchId:String):LiveData<List<Weight>>{
        return dao.listWeight(batchId)
    }
    fun getWeightById(id:String):LiveData<Weight>{
        return dao.getWeightById(id)
    }
    fun deleteWeight(weight:Weight,onFinish:()->Unit){
        executors.diskIO().execute {
            dao.deleteWeight(weight)
            executors.mainThread().execute { onFinish() }
        }
    }
    /**
     * No onFinish here, so callers are not told when it completes.
     */
    fun deleteAllWeight(batchId:String){
        executors.diskIO().execute {
            dao.deleteAllWeight(batchId)
        }
    }
}

/*
 * Queues each write to WaterDao (insert, insertAll, update, deleteWater, deletAllWater) on the
 * diskIO() executor, while listWater and getWaterById return the dao's LiveData without going
 * through the executors. Writes that take onFinish hand it to the mainThread() executor only after
 * the dao call returns.
 */
package com.renlavan.batchmanager.data.local

import androidx.lifecycle.LiveData
import com.renlavan.batchmanager.data.local.dao.WaterDao
import com.renlavan.batchmanager.data.models.Water
import com.renlavan.batchmanager.utils.executors.AppExecutors

class WaterLocalDataSource(val dao:WaterDao, val executors: AppExecutors){
    fun insert(water:Water, onFinish:()->Unit){
        // Posting onFinish from inside the diskIO task orders it after the write; if dao.insert
        // throws, onFinish is never posted.
        executors.diskIO().execute {
            dao.insert(water)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun insertAll(waters: List<Water>, onFinish:()->Unit){
        executors.diskIO().execute {
            dao.insertAll(waters)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun update(water:Water, onFinish:()->Unit){
        executors.diskIO().execute {
            dao.update(water)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun listWater(batchId:String):LiveData<List<Water>>{
        return dao.listWater(batchId)
    }
    fun getWaterById(id:String):LiveData<Water>{
        return dao.getWaterById(id)
    }
    fun deleteWater(water:Water,onFinish:()->Unit){
        executors.diskIO().execute {
            dao.deleteWater(water)
            executors.mainThread().execute { onFinish() }
        }
    }
    /**
     * Takes no callback, so callers are not told when the batch's rows are gone.
     */
    fun deletAllWater(batchId:String){
        executors.diskIO().execute {
            dao.deleteAllWater(batchId)
        }
    }
}

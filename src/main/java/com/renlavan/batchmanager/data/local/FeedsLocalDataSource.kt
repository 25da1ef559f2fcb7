/*
 * Wraps FeedsDao so that writes run on the disk executor and their onFinish callbacks are then
 * posted to the main executor, while reads hand back the DAO's LiveData directly. Callers learn
 * that insert, insertAll, update or deleteFeeds is done only through onFinish. insertAllOldFeeds
 * and deleteAllFeeds give no such signal.
 */
package com.renlavan.batchmanager.data.local

import androidx.lifecycle.LiveData
import com.renlavan.batchmanager.data.local.dao.FeedsDao
import com.renlavan.batchmanager.data.models.Feeding
import com.renlavan.batchmanager.data.models.Feeds
import com.renlavan.batchmanager.utils.executors.AppExecutors

class FeedsLocalDataSource (val dao: FeedsDao,
                            val executors: AppExecutors){
    /**
     * onFinish is posted only after dao.insert returns, so if the DAO call throws on the disk
     * thread, onFinish never runs.
     */
    fun insert(feeds: Feeds, onFinish: () -> Unit){
        executors.diskIO().execute{
            dao.insert(feeds)
            executors.mainThread().execute{
                onFinish()
            }
        }
    }
    fun insertAll(feeds: List<Feeds>, onFinish: () -> Unit){
        executors.diskIO().execute{
            dao.insertAll(feeds)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    fun insertAllOldFeeds(feeds: List<Feeding>){
        executors.diskIO().execute{
            dao.insertAllOldFeeds(feeds)
        }
    }
    fun update(feeds: Feeds, onFinish: () -> Unit){
        executors.diskIO().execute {
            dao.update(feeds)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    /**
     * No executor is used here; the DAO's LiveData is returned on the calling thread.
     */
    fun listFeeds(batchId: String): LiveData<List<Feeds>> {
        return dao.listFeeds(batchId)
    }
    fun listOldFeeds(batchId: String): LiveData<List<Feeding>> {
        return dao.listOldFeeds(batchId)
    }
    fun getFeedsById(id: String): LiveData<Feeds>{
        return dao.getFeedsById(id)
    }
    fun deleteFeeds(feeds: Feeds, onFinish: () -> Unit){
        executors.diskIO().execute{
            dao.deleteFeeds(feeds)
            executors.mainThread().execute {
                onFinish()
            }
        }
    }
    /**
     * Without a callback, callers cannot tell when the rows for batchId are gone.
     */
    fun deleteAllFeeds(batchId: String){
        executors.diskIO().execute{
            dao.deleteAllFeeds(batchId)
        }
    }

}

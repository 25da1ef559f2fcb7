/*
 * Serves farm data by combining a remote source, a local source and an in-memory map cache that it
 * fills as results arrive. A read checks the cache first and then the local source. getFarms also
 * falls back to the remote source when the local source fails. Create, update and delete go to the
 * local source first and report only that outcome to the caller. The same call then goes to the
 * remote source, whose result is ignored. Currency and employee changes go only to the remote
 * source, and the farm it returns is cached. A remote observer pushes farm lists to the caller and
 * also writes them into the local source and the cache.
 */
package com.renlavan.batchmanager.data.repository

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.FarmDataSource.*
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.models.Employee
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

class FarmRepository private constructor(
    private val remoteDataSource: FarmDataSource,
    private val localDataSource: FarmDataSource
) : FarmDataSource {

    /**
     * Empty body, so a refresh request has no effect.
     */
    override fun refresh() {}

    // In-memory cache of farms, keyed by farm id
    private var mFarmCache: MutableMap<String, Farm>? = null

    /**
     * The change goes only to the remote source. The farm it returns is cached before the caller
     * hears of it, and the local source is not written here.
     */
    override fun setCurrency(farmId: String,currency:String,callback: FarmCallback) {
        remoteDataSource.setCurrency(farmId,currency, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }

        })
    }

    /**
     * Creates the cache the first time it is needed. LinkedHashMap keeps insertion order, so
     * getFarms lists cached farms in first-added order. Re-adding an id replaces its value in
     * place.
     */
    private fun addToCache(farm: Farm) {
        if (mFarmCache == null)
            mFarmCache = LinkedHashMap()
        mFarmCache!![farm.id] = farm

    }


    override fun getFarms(userId: String, callbacks: FarmListCallback) {
        // The remote observer is registered on every call, before the cache check. The caller may
        // therefore get onLoad more than once: first from the cache or local source, and again
        // each time the remote source delivers.
        observeFarms(callbacks, userId)
        // Any cached farms are returned as they are, without filtering by userId, and the local
        // source is skipped.
        if (mFarmCache != null && mFarmCache!!.isNotEmpty()) {
            callbacks.onLoad(ArrayList(mFarmCache!!.values))
            return
        }
        localDataSource.getFarms(userId, object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                farms.forEach {
                    addToCache(it)
                }
                callbacks.onLoad(farms)
            }

            // The remote source is tried only when the local source fails. A local success with an
            // empty list is passed on unchanged.
            override fun onFail(message: String) {
                getFromRemote(userId, callbacks)
            }
        })

    }

    private fun getFromRemote(userId: String, callbacks: FarmListCallback) {
        remoteDataSource.getFarms(userId, object : FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                // An empty remote list becomes a "No farms found" failure. A non-empty list is
                // written to the local source and the cache before the caller is told.
                if (farms.isNotEmpty()) {
                    refreshLocalData(farms)
                    callbacks.onLoad(farms)
                } else {
                    callbacks.onFail("No farms found")
                }
            }

            override fun onFail(message: String) {
                callbacks.onFail(message)
            }
        })
    }

    /**
     * A cache hit answers at once. A miss goes to the local source only, with no remote fallback,
     * unlike getFarms.
     */
    override fun getFarm(id: String, callback: FarmCallback) {
        if (mFarmCache != null && mFarmCache!![id] != null) {
            callback.onLoad(mFarmCache!![id]!!)
            return
        }
        localDataSource.getFarm(id, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }
        })
    }

    override fun createFarm(farm: Farm, callBack: FarmCallback) {

        // Only the local create reports to callBack. The remote create starts right after without
        // waiting, and its success or failure is dropped.
        localDataSource.createFarm(farm, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callBack.onLoad(farm)
            }

            override fun onFail(message: String) {
                callBack.onFail(message)
            }
        })
        remoteDataSource.createFarm(farm, object : FarmCallback {
            override fun onLoad(farm: Farm) {
            }

            override fun onFail(message: String) {
            }
        })
    }

    override fun updateFarm(farm: Farm, callBack: FarmCallback) {

        localDataSource.updateFarm(farm, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callBack.onLoad(farm)
                // If the updated farm is the current one stored in preferences, the stored copy is
                // replaced as well.
                if (PreferenceUtils.farmId == farm.id) {
                    PreferenceUtils.setFarm(farm)
                }
            }

            override fun onFail(message: String) {
                callBack.onFail(message)
            }
        })

        remoteDataSource.updateFarm(farm, object : FarmCallback {
            override fun onLoad(farm: Farm) {
            }

            override fun onFail(message: String) {
            }
        })
    }

    override fun deleteFarm(farm: Farm, callBack: FarmCallback) {
        localDataSource.deleteFarm(farm, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                // The cache entry is removed only after the local delete succeeds.
                mFarmCache?.remove(farm.id)
                callBack.onLoad(farm)
            }

            override fun onFail(message: String) {
                callBack.onFail(message)
            }
        })
        // As for create and update, the caller is told the local outcome only.
        remoteDataSource.deleteFarm(farm, object : FarmCallback {
            override fun onLoad(farm: Farm) {
            }

            override fun onFail(message: String) {
            }
        })
    }

    override fun addEmployee(employee: Employee, callback: FarmCallback) {
        // The remote source returns the whole farm after the employee change, and that farm
        // replaces the cache entry.
        remoteDataSource.addEmployee(employee, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }

            override fun onFail(message: String) {
                callback.onFail(message)
            }

        })
    }

    override fun removeEmployee(employee: Employee, callback: FarmCallback) {
        // As with addEmployee, the farm returned by the remote source replaces the cache entry
        // before the callback runs.
        remoteDataSource.removeEmployee(employee, object : FarmCallback {
            override fun onLoad(farm: Farm) {
                addToCache(farm)
                callback.onLoad(farm)
            }
            override fun onFail(message: String) {
                callback.onFail(message)
            }

        })
    }

    /**
     * Empty body, so the callback is never called.
     */
    override fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>) {

    }

    override fun log(log: ActivityLog) {
        remoteDataSource.log(log)
    }

    override fun observeFarms(callback: FarmListCallback, vararg referenceIds: String) {
        // Remote failures are swallowed. Each delivered list goes to the caller first and is then
        // written to the local source and the cache.
        remoteDataSource.observeFarms(object : FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                callback.onLoad(farms)
                refreshLocalData(farms)
            }

            override fun onFail(message: String) {
            }
        }, *referenceIds)
    }

    fun clearCache() {
        // Empties the map but keeps it. The next getFarms then sees an empty cache and reads from
        // the local source.
        mFarmCache?.clear()
    }

    /**
     * Calls createFarm for every farm, including ones already stored. The outcomes are ignored,
     * and the cache is updated either way.
     */
    private fun refreshLocalData(farms: List<Farm>) {
        farms.forEach {
            localDataSource.createFarm(it, object : FarmCallback {
                override fun onLoad(farm: Farm) {
                }

                override fun onFail(message: String) {
                }
            })
            addToCache(it)
        }
    }

    companion object {
        private var instance: FarmRepository? = null
        /**
         * Later calls return the existing instance and ignore their arguments.
         */
        fun getInstance(
            remoteDataSource: FarmDataSource,
            localDataSource: FarmDataSource
        ): FarmRepository {
            instance = instance ?: FarmRepository(remoteDataSource, localDataSource)
            return instance as FarmRepository
        }
    }
}

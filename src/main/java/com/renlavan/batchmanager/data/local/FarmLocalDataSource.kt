/*
 * Serves farm records from a local DAO through the FarmDataSource callback interface. Every DAO
 * call runs on the io scheduler, and results come back on the Android main thread, so callbacks
 * may touch the UI. Create and update wrap the DAO write in a Completable. Once that write
 * completes, they read the farm back by id, so the callback gets the stored record. Delete reports
 * the farm that was passed in. One instance is shared through getInstance, which keeps the first
 * DAO it receives.
 */
package com.renlavan.batchmanager.data.local

import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.FarmDataSource
import com.renlavan.batchmanager.data.local.dao.FarmDao
import com.renlavan.batchmanager.data.models.ActivityLog
import com.renlavan.batchmanager.data.models.Employee
import com.renlavan.batchmanager.data.models.Farm
import com.renlavan.batchmanager.utils.executors.AppExecutors

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The constructor is private, so instances come only from getInstance, and executors always takes
 * its default value.
 */
class FarmLocalDataSource private constructor(private val farmDao: FarmDao, val executors: AppExecutors = AppExecutors()) : FarmDataSource {
    override fun removeEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {
    }

    override fun log(log: ActivityLog) {
    }

    override fun refresh() {
    }

    override fun addEmployee(employee: Employee, callback: FarmDataSource.FarmCallback) {

    }

    override fun setCurrency(id: String, currency: String, callback: FarmDataSource.FarmCallback) {

    }

    override fun observeFarms(callback: FarmDataSource.FarmListCallback, vararg referenceIds: String) {
    }

    override fun getFarms(userId: String, callbacks: FarmDataSource.FarmListCallback) {
        // Each item that the DAO stream emits is passed to onLoad. Any error is passed to onFail
        // with a fixed message, and the original throwable is dropped.
        farmDao.getAllFarms(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callbacks.onLoad(it) },
                { callbacks.onFail("No users found") }
            )
    }

    override fun getFarm(id: String, callback: FarmDataSource.FarmCallback) {
        // If the lookup by id errors, the callback receives the fixed "Farm not found" text and
        // not the cause.
        farmDao.getFarmById(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLoad(it)
            }, {
                callback.onFail("Farm not found")
            })
    }

    override fun createFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {

        // fromAction defers the DAO write until subscription, so the insert runs on the io thread
        // rather than on the caller's thread.
        Completable.fromAction {
            farmDao.createFarm(farm)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onComplete() {
                    // The re-read by id runs only after the insert succeeds, so onLoad receives
                    // the row as stored rather than the argument object.
                    farmDao.getFarmById(farm.id).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            callBack.onLoad(it)
                        }, {
                            // If the re-read fails, the error is only printed, and the callback
                            // gets neither onLoad nor onFail.
                            it.printStackTrace()
                        })
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    callBack.onFail("Failed to create farm")
                }

            })

    }

    override fun updateFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {

        // Same flow as createFarm: the write runs on io, then a re-read by id feeds onLoad, and a
        // failed write goes to onFail.
        Completable.fromAction {
            farmDao.updateFarm(farm)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onComplete() {
                    farmDao.getFarmById(farm.id).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).
                        subscribe({
                            callBack.onLoad(it)
                        }, {
                            it.printStackTrace()
                        })
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    callBack.onFail("Failed to update farm")
                }

            })

    }

    override fun deleteFarm(farm: Farm, callBack: FarmDataSource.FarmCallback) {

        Completable.fromAction {
            // Deletion matches on the id alone, so other fields of the passed farm have no effect.
            farmDao.deleteFarmById(farm.id)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onComplete() {
                    // With the row gone, no re-read is done, and onLoad receives the same farm
                    // object the caller supplied.
                    callBack.onLoad(farm)
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onError(e: Throwable) {
                    callBack.onFail("Failed to delete farm")
                }

            })

    }

    companion object {
        private var INSTANCE: FarmLocalDataSource? = null

        /**
         * Only the first call's dao is used; later calls return the existing instance and ignore
         * their argument.
         */
        fun getInstance(dao: FarmDao) : FarmLocalDataSource {
            if (INSTANCE == null) {
                INSTANCE = FarmLocalDataSource(dao)
            }
            return INSTANCE as FarmLocalDataSource
        }
    }

    override fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>) {
    }
}

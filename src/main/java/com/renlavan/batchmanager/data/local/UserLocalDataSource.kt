/*
 * Wraps a UserDao and the app executors behind a lazily created shared instance. Logging out runs
 * clearData on the disk executor. Once every clear call has returned, it posts onSuccess with a
 * null user to the main thread, so a caller can count on the tables having been emptied when the
 * callback fires.
 */
package com.renlavan.batchmanager.data.local

import android.location.Location

import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.local.dao.UserDao
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.utils.executors.AppExecutors

/**
 * Local implementation of [UserDataSource]; logging out clears the locally stored farm data.
 */
class UserLocalDataSource private constructor(private val dao: UserDao, private val appExecutors: AppExecutors) : UserDataSource {

    companion object {
        private var INSTANCE: UserLocalDataSource? = null

        /**
         * The first call fixes the dao and executors, and later calls return that same object
         * whatever they pass.
         */
        fun getInstance(dao: UserDao, appExecutors: AppExecutors): UserLocalDataSource {
            if (INSTANCE == null) INSTANCE = UserLocalDataSource(dao, appExecutors)
            return INSTANCE!!
        }
    }

    override fun getUserById(id: String, callBack: UserDataSource.UserCallBack) {
    }

    override fun login(email: String, password: String, callBack: UserDataSource.UserCallBack) {
    }

    /**
     * If a clear call throws on the disk thread, the main-thread post is never reached and the
     * callback is not invoked.
     */
    override fun logOut(callBack: UserDataSource.UserCallBack) {
        appExecutors.diskIO().execute {
            clearData()
            appExecutors.mainThread().execute { callBack.onSuccess(null) }
        }
    }

    override fun getUserByEmail(email: String, callBack: UserDataSource.UserCallBack) {

    }

    override fun register(user: User, callBack: UserDataSource.UserCallBack) {

    }

    override fun resetPassword(email: String, callBack: UserDataSource.PasswordCallBack) {

    }

    override fun setLocation(uid: String, location: Location) {
        TODO("Not yet implemented")
    }

    override fun updateUser(user: User, callBack: UserDataSource.UserCallBack) {

    }

    override fun deleteAccount(user: User, callBack: UserDataSource.UserCallBack) {

    }

    /**
     * Runs every clear call in turn on the calling thread, starting with deaths and ending with
     * farms.
     */
    internal fun clearData() {
        with(dao) {
            clearDeaths()
            clearBatches()
            clearExpenses()
            clearFeeds()
            clearSales()
            clearVaccinationChecks()
            clearExpensesCategories()
            clearVaccinations()
            clearVaccinationSchedules()
            clearEggs()
            clearFarms()
        }
    }

}

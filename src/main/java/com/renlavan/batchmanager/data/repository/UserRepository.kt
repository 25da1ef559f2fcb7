/*
 * Implements UserDataSource by routing each call to one of three injected sources, with Firebase
 * handling most operations directly. Login and password reset first look the email up in Firebase
 * and fall back to the remote source when that lookup reports an error. A user who logs in through
 * the remote source is then registered in Firebase. Logout runs the local source first and reaches
 * Firebase only when the local step succeeds. A single instance is shared through the companion
 * object.
 */
package com.renlavan.batchmanager.data.repository

import android.location.Location

import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.UserDataSource.PasswordCallBack
import com.renlavan.batchmanager.data.UserDataSource.UserCallBack
import com.renlavan.batchmanager.data.models.User

class UserRepository private constructor(
    private val localDataSource: UserDataSource,
    private val remoteDataSource: UserDataSource,
    private val firebaseDataSource: UserDataSource
) : UserDataSource {
    companion object {
        /**
         * Holds the shared repository. Once it is set, later getInstance calls return it and
         * ignore the sources they pass.
         */
        private var INSTANCE: UserRepository? = null
        fun getInstance(
            localDataSource: UserDataSource,
            remoteDataSource: UserDataSource,
            firebaseDataSource: UserDataSource
        ): UserRepository {
            return if (INSTANCE == null) {
                INSTANCE =
                    UserRepository(
                        localDataSource,
                        remoteDataSource,
                        firebaseDataSource
                    )
                INSTANCE as UserRepository
            } else INSTANCE as UserRepository
        }
    }

    // Users unknown to Firebase are checked against the remote source and then registered in Firebase.
    override fun login(email: String, password: String, callBack: UserCallBack) {
        firebaseDataSource.getUserByEmail(email, object : UserCallBack {
            override fun onSuccess(user: User?) {
                var pass = password
                // Both login paths pad the password the same way. The padded value stored when a
                // remote user is registered in Firebase is therefore what later Firebase logins
                // send.
                if (password.length < 6) {
                    pass = lengthenPassword(password)
                }
                firebaseDataSource.login(email,
                    pass,
                    callBack)
            }

            override fun onError(message: String) {
                // Any error from the Firebase lookup is taken to mean the user is not in Firebase.
                // The remote source receives the original, unpadded password.
                remoteDataSource
                    .login(email, password, object : UserCallBack {
                        override fun onSuccess(user: User?) {
                            var pass = password
                            if (password.length < 6) {
                                pass = lengthenPassword(password)
                            }
                            // The padded password is placed on the remote user before registering,
                            // so the Firebase account gets the same password later logins will
                            // use.
                            user?.password = pass
                            firebaseDataSource
                                .register(user!!, callBack)
                        }

                        override fun onError(message: String) {
                            callBack.onError(message)
                        }
                    })
            }

        })
    }

    override fun register(user: User, callBack: UserCallBack) =
        firebaseDataSource
            .register(user,
                callBack)

    override fun logOut(callBack: UserCallBack) =
        localDataSource.logOut(object :UserCallBack{
            override fun onSuccess(user: User?) =
                firebaseDataSource.logOut(callBack)

            // If the local logout fails, Firebase logout is not attempted and callBack receives no
            // call.
            override fun onError(message: String) {

            }
        })

    override fun resetPassword(email: String, callBack: PasswordCallBack) {
        firebaseDataSource.getUserByEmail(email, object : UserCallBack {
            override fun onSuccess(user: User?) =
                firebaseDataSource
                    .resetPassword(email,
                        callBack)


            // An email unknown to Firebase has its reset handled by the remote source with the
            // same PasswordCallBack.
            override fun onError(message: String) {
                remoteDataSource
                    .resetPassword(email,
                        callBack)
            }

        })
    }

    override fun getUserById(id: String, callBack: UserCallBack) =
        firebaseDataSource
            .getUserById(id, callBack)


    override fun getUserByEmail(email: String, callBack: UserCallBack) =
        firebaseDataSource
            .getUserByEmail(email,
                callBack)

    override fun updateUser(user: User, callBack: UserCallBack) =
        firebaseDataSource
            .updateUser(user, callBack)

    override fun deleteAccount(user: User, callBack: UserCallBack) =
        firebaseDataSource
            .deleteAccount(user,
                callBack)


    // Pads passwords shorter than six characters with underscores.
    private fun lengthenPassword(password: String): String {
        val passLength = password.length
        val pass = StringBuilder(password)
        if (passLength < 6) {
            // The range runs from the current length up to index five, giving six characters in
            // total. For example, "abc" has length 3, so the loop covers 3, 4 and 5 and appends
            // three underscores, producing "abc___".
            for (i in passLength..5) {
                pass.append("_")
            }
        }
        return pass.toString()
    }

    override fun setLocation(uid: String, location: Location) {
    }

}

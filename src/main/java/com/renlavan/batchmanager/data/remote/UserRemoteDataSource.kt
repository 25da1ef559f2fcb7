/*
 * Connects the UserDataSource operations to the UserEndPoints API. Each operation enqueues an
 * asynchronous Retrofit call with a raw String body, parses it as a JSON object whose "error" flag
 * picks the branch, and reports a message or a User through the caller's callback. Login and
 * register call themselves again when the body is null, counting attempts in fields on the shared
 * instance. A successful login or registration passes the "data" object through handleUserData,
 * which writes the session values to Prefs. Callers get the object through getInstance, because
 * the constructor is private.
 */
package com.renlavan.batchmanager.data.remote

import android.location.Location

import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.UserDataSource.PasswordCallBack
import com.renlavan.batchmanager.data.UserDataSource.UserCallBack
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils
import com.pixplicity.easyprefs.library.Prefs

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserRemoteDataSource private constructor(private val mApi: UserEndPoints)
    : UserDataSource {

    /**
     * Counts null-body retries for register; it is reset to 0 when a non-null body arrives or the
     * limit is hit, and all register calls on the instance share it.
     */
    private var counter = 0
    /**
     * Same as counter but for login, kept separate so the two flows do not use up each other's
     * retries.
     */
    private var counterLogin = 0

    override fun login(email: String, password: String, callBack: UserCallBack) {

        mApi.login(email, password).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                try {
                    // Retries happen only while the counter is 0 to 3, so a run of null bodies
                    // gives four retries (five requests). On the fifth null body the counter
                    // resets and the null body goes on to JSONObject inside the try.
                    if (response.body() == null && counterLogin < 4) {
                        counterLogin++
                        login(email, password, callBack)
                        return
                    } else {
                        counterLogin = 0
                    }

                    val `object`: JSONObject

                    `object` = JSONObject(response.body())

                    if (!`object`.getBoolean("error")) {
                        // handleUserData stores the session in Prefs before the callback runs, so
                        // the callback can already read the saved values.
                        callBack.onSuccess(handleUserData(`object`.getJSONObject("data")))
                    } else {
                        callBack.onError(`object`.getString("message"))
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure after the response is parsed ends here: bad JSON, or a missing
                    // "error", "data" or user key.
                    callBack.onError("Error while logging in")
                }
            }

            // Transport failures are not retried here, unlike null bodies.
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                callBack.onError("Error while logging in")
            }
        })
    }

    override fun register(user: User, callBack: UserCallBack) {

        mApi.register(user.name, user.email, user.phone, user.password)
                .enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {


                        // This retry check sits outside the try, but the JSON parsing that follows
                        // is still inside it.
                        if (response.body() == null && counter < 4) {
                            counter++
                            register(user, callBack)
                            return
                        } else {
                            counter = 0
                        }

                        try {
                            val `object` = JSONObject(response.body())

                            if (!`object`.getBoolean("error")) {
                                handleUserData(`object`.getJSONObject("data"))
                                // The user data is saved to Prefs, but the callback gets null
                                // rather than the built User.
                                callBack.onSuccess(null)
                            } else {
                                callBack.onError(`object`.getString("message"))
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            callBack.onError("Error while logging in")
                        }

                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                        callBack.onError("Error while logging in")
                    }
                })
    }

    override fun updateUser(user: User, callBack: UserCallBack) {

    }

    override fun logOut(callBack: UserCallBack) {
        // The token sent comes from PreferenceUtils, not from the Prefs keys written by
        // handleUserData.
        mApi.logOut(PreferenceUtils.getUserToken())
                .enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // Both the response and the failure report success, so callers cannot tell
                        // whether the server took the logout. Nothing here clears the stored
                        // session.
                        callBack.onSuccess(null)
                    }

                    override fun onFailure(call: Call<String>, throwable: Throwable) {
                        callBack.onSuccess(null)
                    }
                })
    }

    override fun resetPassword(email: String, callBack: PasswordCallBack) {
        mApi.reset(email).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    val `object` = JSONObject(response.body())
                    // Both branches go to onSuccess: the server message when "error" is true,
                    // otherwise the "data" string.
                    if (`object`.getBoolean("error"))
                    //todo you handle errors with response codes
                        callBack.onSuccess(`object`.getString("message"))
                    else
                        callBack.onSuccess(`object`.getString("data"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Unknown response please try again")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onError("There was a connection problem")
            }
        })

    }

    override fun getUserById(id: String, callBack: UserCallBack) {

        mApi.getUserById(id).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A null body is not retried; it goes straight to parsing, so a failure shows up
                // as "Failed to get user".
                val body = response.body()
                try {
                    val `object` = JSONObject(body)
                    if (`object`.getBoolean("error"))
                        callBack.onError(`object`.getString("message"))
                    else {
                        // The User is built from the "data" JSON text; unlike login, nothing is
                        // written to Prefs.
                        val user = User(`object`.getJSONObject("data").toString())
                        callBack.onSuccess(user)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Failed to get user")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onError("Failed to get user, please try again!")
            }
        })
    }

    override fun deleteAccount(user: User, callBack: UserCallBack) {

    }

    override fun getUserByEmail(email: String, callBack: UserCallBack) {
        mApi.getUserByEmail(email).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val body = response.body()
                try {

                    val `object` = JSONObject(body)
                    if (`object`.getBoolean("error"))
                        callBack.onError("Failed, ${`object`.getString("message")}")
                    else {
                        val user = User(`object`.getJSONObject("data").toString())
                        callBack.onSuccess(user)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callBack.onError("Failed to get user")
                }

            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onError("Failed to get user, please try again!")
            }
        })
    }

    override fun setLocation(uid: String, location: Location) {
    }

    /**
     * All five getString reads come before any Prefs write, so a missing key throws and nothing is
     * written. The caller's catch turns that into onError.
     */
    private fun handleUserData(`object`: JSONObject): User {
        val userId = `object`.getString("id")
        val username = `object`.getString("username")
        val email = `object`.getString("email")
        val token = `object`.getString("token")
        val licence = `object`.getString("licence")

        Prefs.putString("user_id", userId)
        Prefs.putString("user", username)
        Prefs.putString("token", token)
        Prefs.putString("email", email)
        Prefs.putString("licence", licence)

        // The returned User is built from the whole "data" object, not only the five fields saved
        // above.
        return User(`object`.toString())
    }

    companion object {

        private var instance: UserRemoteDataSource? = null

        /**
         * Lazy singleton with no locking. After the first call, the api argument is ignored and
         * the first instance is returned.
         */
        fun getInstance(api: UserEndPoints): UserRemoteDataSource {
            if (instance == null) {
                instance = UserRemoteDataSource(api)
            }
            return instance!!
        }
    }
}

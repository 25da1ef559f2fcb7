/*
 * Handles user accounts with Firebase Authentication and keeps a profile for each account in the
 * Firestore "users" collection. Every result goes back through the callback when the underlying
 * task completes. Sign-in, registration, profile changes and deletion go to the auth service
 * first, and only then touch the profile document stored under the auth uid. The signed-in user's
 * id is kept in Prefs under "user_id": it is written after login and registration and cleared on
 * logout and deletion. deleteAccount, logOut and updateUser need a signed-in current user and
 * throw otherwise.
 */
package com.renlavan.batchmanager.data.firestore

import android.location.Location
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.User
import com.pixplicity.easyprefs.library.Prefs

class UserFireStore: UserDataSource {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Profiles are written under the auth uid, but the lookups below search by their "id" and
     * "email" fields, so those fields must hold the stored values.
     */
    private val db: CollectionReference = FirebaseFirestore.getInstance().collection("users")

    override fun login(email: String, password: String, callBack: UserDataSource.UserCallBack) {
       auth
           .signInWithEmailAndPassword(email, password)
           .addOnCompleteListener {task ->
               if (task.isSuccessful) {
                 if (auth.currentUser != null){
                     // The stored id comes from the Firestore profile found by email, not from the
                     // auth account, so login fails with "No user found!" if no profile has that
                     // email.
                     getUserByEmail(email, object : UserDataSource.UserCallBack{
                         override fun onSuccess(user: User?) {
                             Prefs.putString("user_id", user!!.id)
                             callBack.onSuccess(user)
                         }

                         override fun onError(message: String) {
                             callBack.onError(message)
                         }

                     })
                 }
               }else {
                   // Only failed sign-ins report the auth exception's own message; the other
                   // methods send fixed texts.
                   callBack.onError(task.exception!!.message!!)
               }
           }

    }

    override fun register(user: User, callBack: UserDataSource.UserCallBack) {
        auth
            .createUserWithEmailAndPassword(user.email, user.password)
            .addOnCompleteListener{task ->
                if (task.isSuccessful) {
                    val firebaseUser = auth.currentUser

                    val profileUpdates =
                        UserProfileChangeRequest.Builder()
                            .setDisplayName(user.name)
                            .build()
                    assert(firebaseUser != null)
                    // This listener runs whether the name update worked or not, so registration
                    // reports success as soon as the account exists.
                    firebaseUser!!.updateProfile(profileUpdates).addOnCompleteListener {t ->
                        val newUser = User(auth.currentUser!!, user.id)
                        // An account left without its display name still gets its profile document
                        // and "user_id", with the name that was given.
                        if (!t.isSuccessful) newUser.name = user.name
                        Prefs.putString("user_id", newUser.id)
                        // The profile write is not awaited: onSuccess fires before the document is
                        // saved, and a failed write is never reported.
                        db.document(firebaseUser.uid).set(newUser)
                        callBack.onSuccess(newUser)
                    }
                } else {
                    callBack.onError(task.exception!!.message!!)
                }
            }
    }

    override fun deleteAccount(user: User, callBack: UserDataSource.UserCallBack) {
        val firebaseUser = auth.currentUser!!
        // The profile is deleted first and without waiting, so it is gone even when deleting the
        // account then fails.
        db.document(firebaseUser.uid).delete()
        // A deleted account is signed out with it, so the stored session goes too.
        firebaseUser.delete().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Prefs.clear()
                callBack.onSuccess(null)
            } else {
                callBack.onError("Failed to delete account, please try again")
            }
        }
    }

    override fun logOut(callBack: UserDataSource.UserCallBack) {
        Prefs.clear()
        // The user is built before signOut, because currentUser is null afterwards and the !!
        // would throw.
        callBack.onSuccess(User(auth.currentUser!!, null))
        auth.signOut()
    }

    override fun resetPassword(email: String, callBack: UserDataSource.PasswordCallBack) {
        auth.sendPasswordResetEmail(email).addOnCompleteListener{ task ->
            if (task.isSuccessful) {
                callBack.onSuccess("A reset link has been sent to $email")
            } else {
                callBack.onError("Error sending reset password.")
            }
        }
    }

    override fun getUserById(id: String, callBack: UserDataSource.UserCallBack) {
        // With limit(1) at most one match is fetched; an empty result and a failed query both
        // reach onError, with different messages.
        db.whereEqualTo("id", id).limit(1).get().addOnCompleteListener {task ->
            if (task.isSuccessful) {
                val users = task.result!!.toObjects(User::class.java)
                if (users.size > 0) {
                    callBack.onSuccess(users[0])
                } else {
                    callBack.onError("No user found")
                }
            } else {
                callBack.onError("No user found with!")
            }
        }
    }

    override fun getUserByEmail(email: String, callBack: UserDataSource.UserCallBack) {
        // No limit here, so every profile with this email is fetched and the first one returned is
        // used.
        db.whereEqualTo("email", email).get().addOnCompleteListener {task ->
            if (task.isSuccessful) {
                val users = task.result!!.toObjects(User::class.java)
               if (users.size > 0) {
                   callBack.onSuccess(users[0])
               } else {
                   callBack.onError("No user found!")
               }
            } else {
                callBack.onError("No user found!")
            }
        }
    }

    override fun updateUser(user: User, callBack: UserDataSource.UserCallBack) {
        val firebaseUser: FirebaseUser? = auth.currentUser

        val emailUpdate = firebaseUser!!.updateEmail(user.email)
        val profileUpdates =
            UserProfileChangeRequest.Builder()
                .setDisplayName(user.name)
                .build()
        // Both changes must succeed, or the user is told that the update failed.
        Tasks.whenAll(emailUpdate, firebaseUser.updateProfile(profileUpdates)).addOnCompleteListener {task ->
            if (task.isSuccessful) {
                // The Firestore copy is changed only after both auth changes succeed; this write
                // is not awaited, and the callback's user is read from the auth account.
                db.document(firebaseUser.uid).update(mapOf("name" to user.name, "email" to user.email))
                callBack.onSuccess(User(auth.currentUser!!, null))
            } else {
                callBack.onError("Failed to update user, please try angain")
            }
        }

    }

    override fun setLocation(uid: String, location: Location) {
        // No callback is taken, so a failed write, such as one for a uid that has no profile
        // document, is not reported.
        db.document(uid).update(mapOf(Pair("location", location)))
    }

}

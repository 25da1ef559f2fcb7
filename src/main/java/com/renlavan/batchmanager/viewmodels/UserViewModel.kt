/*
 * Mirrors one document from the Firestore "users" collection into user through a snapshot
 * listener. The id starts from PreferenceUtils, and setUserId switches it and attaches a new
 * listener. saveUserName writes only the name field of the id last set, and onCleared detaches the
 * listener.
 */
package com.renlavan.batchmanager.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.renlavan.batchmanager.data.models.User
import com.renlavan.batchmanager.data.preferences.PreferenceUtils

class UserViewModel: ViewModel() {
    private val firebase: CollectionReference = FirebaseFirestore.getInstance().collection("users")
    /**
     * Until setUserId is called no listener runs, so user stays empty while saveUserName still
     * writes to this id.
     */
    private var userId: String = PreferenceUtils.userId
    val user = MutableLiveData<User>()
    private var userListener: ListenerRegistration? = null

    /**
     * On an error or a missing document, user is set to null. Each call replaces the listener of
     * the id set before.
     */
    fun setUserId(id: String) {
        userId = id
        userListener?.remove()
        userListener = firebase.document(id).addSnapshotListener { snapshot, e ->
            user.value = snapshot?.toObject(User::class.java)
        }
    }

    fun saveUserName(userName: String,onUpdate: () -> Unit) {

        // A failed update never calls onUpdate.
        firebase.document(userId).update("name",userName).addOnSuccessListener {
            onUpdate()
        }

    }

    override fun onCleared() {
        userListener?.remove()
    }

}

package com.renlavan.batchmanager.data.firestore

import android.os.Looper.getMainLooper
import com.google.firebase.auth.FirebaseAuth
import com.renlavan.batchmanager.data.BaseDataSource
import com.renlavan.batchmanager.data.UserDataSource
import com.renlavan.batchmanager.data.models.Death
import com.renlavan.batchmanager.data.models.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FireStoreTest {

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun deaths(into: MutableList<List<Death>>) = object : BaseDataSource.DataLoadCallback<Death> {
        override fun onDataLoaded(data: List<Death>) { into.add(data) }
        override fun onEmptyData() { into.add(emptyList()) }
        override fun onError(message: String) {}
    }

    @Test
    fun savedDeathIsReadBackAndHeard() {
        val store = DeathsFireStore()
        val heard = ArrayList<List<Death>>()
        store.observeData(deaths(heard), "batch-a")
        store.saveData(Death("batch-a", "2024-03-01", 4, "heat"))
        store.saveData(Death("batch-b", "2024-03-01", 9, "other batch"))
        val loaded = ArrayList<List<Death>>()
        store.getAll("batch-a", deaths(loaded))
        idle()

        assertEquals(listOf(4), loaded.single().map { it.count })
        assertEquals(listOf(4), heard.last().map { it.count })
    }

    @Test
    fun signUpThenSignInAndWrongPasswordIsRefused() {
        val users = UserFireStore()
        val results = ArrayList<String>()
        val callBack = object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { results.add("ok ${user?.email}") }
            override fun onError(message: String) { results.add("refused") }
        }
        users.register(User(null, "Ann", "ann@farm.test", "secret1", "0700"), callBack)
        idle()
        users.logOut(callBack)
        users.login("ann@farm.test", "wrong1", callBack)
        idle()
        users.login("ann@farm.test", "secret1", callBack)
        idle()
        // An account with no profile document is refused, not left waiting.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bare@farm.test", "secret1")
        users.login("bare@farm.test", "secret1", callBack)
        idle()

        assertEquals(listOf("ok ann@farm.test", "ok ann@farm.test", "refused", "ok ann@farm.test", "refused"), results)
    }
}
